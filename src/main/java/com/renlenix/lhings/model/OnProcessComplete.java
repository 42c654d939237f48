package com.renlenix.lhings.model;

import com.renlenix.lhings.utils.KeyValueBean;

/**
 * Result Interface that receives in KeyValueBean type the results of an algorithm process or other 
 * 
 */
public interface OnProcessComplete {

	/**
	 * listener method
	 * @param keyval
	 */
    void result(KeyValueBean keyval);
    
}
