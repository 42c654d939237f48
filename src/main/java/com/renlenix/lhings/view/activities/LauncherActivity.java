/*
 * Decides the first screen at startup: registers an outbox handler with the shared Controller,
 * asks through its inbox whether a user is logged in, and on the reply opens LoaderActivity or
 * FirstActivity, then unregisters and finishes.
 */
package com.renlenix.lhings.view.activities;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.app.SherlockActivity;
import com.renlenix.lhings.controllers.Controller;

public class LauncherActivity extends SherlockActivity implements Handler.Callback {
	/* Handlers */
	private Handler outbox;
	
	/* Controller */
	private Controller controller;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Controller */
		controller = Controller.getInstance();
		
		/* Handler */
		outbox = new Handler(this);
		// The outbox is registered before the request is sent so the controller's reply can reach
		// handleMessage.
		controller.addOutboxHandler(outbox);
		Handler inbox = controller.getInboxHandler();
		/* Request login from the controller */
		Message loginMessage = Message.obtain(inbox, V_REQUEST_IS_LOGGED, null);
		inbox.sendMessage(loginMessage);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = true;
		Intent intent;
		
		// Only the login reply is handled and returns true; any other message code returns false.
		switch(msg.what){
			case C_RESPONSE_IS_LOGGED:
				/* Choose the next activity from the login result */
				if(msg.arg1 == 1){
					/* Go the the LoaderActivity */
					 intent = new Intent(this, LoaderActivity.class);
				}else{
					// Any arg1 other than 1, such as 0, leads to FirstActivity.
					intent = new Intent(this, FirstActivity.class);
				}
				/* Unregister handlers */
				controller.removeOutboxHandler(outbox);
				/* Start proper activity */
				startActivity(intent);
				/* Close current activity */
				finish();
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
}
