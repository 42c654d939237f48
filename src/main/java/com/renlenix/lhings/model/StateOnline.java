/*
 * Only sets the persistent online flag when handled; it sends no request and ignores any received
 * data.
 */
package com.renlenix.lhings.model;

import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.utils.KeyValueBean;

public class StateOnline extends State {

	public StateOnline(OnData listener, Controller controller) {
		super(listener, controller);
	}

	@Override
	public void handle(Object obj) {
		PersistentLayer.setOnline(true);
	}

	@Override
	public void receive(KeyValueBean bean) {

	}

}
