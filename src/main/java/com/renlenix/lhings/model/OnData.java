package com.renlenix.lhings.model;

import com.renlenix.lhings.utils.KeyValueBean;

/**
 * Event listener for data to be send-to : Controller
 * 
 */
public interface OnData {

	/**
	 * Called to pass a key-value result on to the controller side.
	 */
	void dataReceived(KeyValueBean comp);
}
