/*
 * Sends an already-encoded STUN event message and relays the server's answer. receive forwards
 * M_ERROR, M_NO_CONNECTION and M_EVENT_TRIGGERED to the controller and ignores every other key.
 */
package com.renlenix.lhings.model;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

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
		// The argument must be a byte array holding the encoded message; any other type fails the
		// cast.
		new SendSTUN(this, true).execute((byte[]) obj);
	}

	@Override
	public void receive(KeyValueBean bean) {
		switch (bean.getKey()) {
		case M_ERROR:
			sendToController.dataReceived(bean);
			break;
		case M_NO_CONNECTION:
			sendToController.dataReceived(bean);
			break;
		case M_EVENT_TRIGGERED:
			sendToController.dataReceived(bean);
			break;
		default:
			break;
		}
	}

}
