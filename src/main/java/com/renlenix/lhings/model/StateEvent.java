package com.renlenix.lhings.model;

import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.model.net.SendSTUN;
import com.renlenix.lhings.utils.KeyValueBean;

/**
 * Sending an event to the server and waiting to receive the confirmation
 * 
 */
class StateEvent extends State {

	public StateEvent(OnData listener, Controller controller) {
		super(listener, controller);
	}

	@Override
	public void handle(Object obj) {
		new SendSTUN(this, true).execute((byte[]) obj);
	}

	@Override
	public void receive(KeyValueBean bean) {
		switch (bean.getKey()) {
		case 304:
			sendToController.dataReceived(bean);
			break;
		case 325:
			sendToController.dataReceived(bean);
			break;
		case 310:
			sendToController.dataReceived(bean);
			break;
		default:
			break;
		}
	}

}
