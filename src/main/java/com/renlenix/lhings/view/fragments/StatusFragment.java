/*
 * Shows one battery-stat toggle button and keeps it in step with a shared controller through two
 * Android Handlers. Requests go to the controller's inbox handler, and replies come back to this
 * fragment's outbox handler in handleMessage. onCreate registers the outbox and asks whether the
 * stat is enabled; each reply runs onEnable, which restyles the button and records the state in
 * buttonState. A click shows a progress dialog and sends an enable or disable request chosen from
 * the recorded state; the matching reply replaces that dialog with a result alert. The button is
 * clickable only while PersistentLayer reports online.
 */
package com.renlenix.lhings.view.fragments;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renlenix.lhings.R;
import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.model.PersistentLayer;

import java.util.HashMap;
import java.util.Map;

public class StatusFragment extends SherlockFragment 
								implements View.OnClickListener, Handler.Callback {
	
	private Controller controller;
	private Handler outbox;
	private Handler inbox;
	
	private View statusView;
	private View batteryLayout;
	private Button batteryButton;
	private Drawable batteryButtonImageOff, batteryButtonImageOn;
	/**
	 * Last enabled flag reported by the controller, keyed by the stat name carried in each reply;
	 * onClick reads the battery entry to decide which request to send.
	 */
	private Map<String, Boolean> buttonState = new HashMap<String, Boolean>(1);
	private boolean isBatteryStatusEnabled;
	/**
	 * True until the first onCreateView, which leaves the button with the layout's default look;
	 * views built later restore the look from isBatteryStatusEnabled.
	 */
	private boolean isFirstAcces;
	private ProgressDialog connectingDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.isFirstAcces = true;
		
		this.controller = Controller.getInstance();
		this.outbox = new Handler(this);
		// Registered before the state request at the end of onCreate is sent, so the reply has a
		// handler to arrive on.
		this.controller.addOutboxHandler(outbox);
		this.inbox = this.controller.getInboxHandler();
		
		// Get button drawables
		batteryButtonImageOn = getResources().getDrawable(R.drawable.button_on_stat_battery);
		batteryButtonImageOff = getResources().getDrawable(R.drawable.button_off_stat_battery);
		
		// Ask the controller for the current battery stat state
		this.sendMessageToController(Message.obtain(inbox, V_REQUEST_IS_STAT_ENABLED, 
				PlugLhings.getStringFromRes(R.string.stats_battery_name)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// A null container means the fragment is not being placed in a layout, so no view is
		// built.
		if (container == null) {
			return null;
		}
		
		statusView = (ScrollView)inflater.inflate(R.layout.status_layout, container, false);
		//Set buttons
		batteryLayout = statusView.findViewById(R.id.battery_layout);
		batteryButton = (Button)batteryLayout.findViewById(R.id.ButtonBattery);
		batteryButton.setOnClickListener(this);
		
		// On a recreated view the fields survive but the button is new, so its on or off look must
		// be set again from the saved flag.
		if(!isFirstAcces){
			if(isBatteryStatusEnabled){
				setButtonOn();
			}else{
				setButtonOff();
			}
		}else{
			isFirstAcces = false;
		}
		
		setButtonsClickable();
		
		return statusView;
	}
	
	@Override
	public void onDestroy() {
		// Unregistering stops the controller from sending replies to a destroyed fragment.
		Controller.getInstance().removeOutboxHandler(outbox);
		super.onDestroy();
	}

	/**
	 * Runs each time the view is built and on each C_RESPONSE_OFFLINE reply, so clickability
	 * follows the current online state.
	 */
	private void setButtonsClickable(){
		boolean clickable = PersistentLayer.isOnline();
		batteryButton.setClickable(clickable);
	}
	
	private void sendMessageToController(Message msg){
		this.inbox.sendMessage(msg);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
			case R.id.ButtonBattery:
				onStatusButtonClickRequest();
				// Toggle: disable (120) when enabled, otherwise enable (119), also before the
				// controller's first reply
				if(Boolean.TRUE.equals(buttonState.get(getResources().getString(R.string.stats_battery_name)))) 
					sendMessageToController(Message.obtain(inbox, V_REQUEST_DISABLE_STAT, 
						PlugLhings.getStringFromRes(R.string.stats_battery_name)));
				else
					sendMessageToController(Message.obtain(inbox, V_REQUEST_ENABLE_STAT, 
						PlugLhings.getStringFromRes(R.string.stats_battery_name)));
				break;
			default:
				break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what)
		{
			// Both replies carry the enabled flag in arg1, where any non-zero value means enabled,
			// and the stat name in obj. Returning false also lets the Handler's own handleMessage
			// run, which does nothing for a plain Handler.
			case C_RESPONSE_IS_STAT_ENABLED:
			case C_RESPONSE_STAT_ENABLED:
				onEnable(msg.arg1 != 0, (String)msg.obj);
				return false;
			case C_RESPONSE_OFFLINE:
				setButtonsClickable();
				return true;
		}
		return false;
	}
	
	
	/**
	 * Replies for stats other than the battery only update buttonState. A result alert is shown
	 * only while the click's progress dialog is open, so the reply to the initial state query
	 * restyles the button silently.
	 */
	private void onEnable(boolean enable, String stat){
		// Set buttonstate
		if(enable){
			if (stat.equals(getString(R.string.stats_battery_name))) {
				setButtonOn();
				if(connectingDialog != null && connectingDialog.isShowing())onStatusButtonClickResponse(R.string.status_battery_enable);
			}
		}else{
			if (stat.equals(getString(R.string.stats_battery_name))) {
				setButtonOff();
				if(connectingDialog != null && connectingDialog.isShowing())onStatusButtonClickResponse(R.string.status_battery_disable);
			}
		}

		this.buttonState.put(stat, enable);
	}	
	
	private void onStatusButtonClickRequest(){
		// Uses the root view's context, so getView must already be non-null; this runs only from a
		// click on the built view.
		connectingDialog = new ProgressDialog(getView().getRootView().getContext());
		connectingDialog.setTitle(R.string.connecting);
		// The dialog cannot be cancelled and is dismissed only in onStatusButtonClickResponse,
		// when the battery reply arrives.
		connectingDialog.setCancelable(false);
		connectingDialog.show();
	}
	
	/**
	 * The message argument is a string resource id, either the enabled or the disabled text.
	 */
	private void onStatusButtonClickResponse(int message){
		connectingDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(getView().getRootView().getContext());
		builder.setTitle(R.string.status_string);
		builder.setMessage(message);
		builder.setCancelable(false)
		       .setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		builder.show();
	}
	
	private void setButtonOn()
	{
		// The flag is kept so a recreated view can get its look back in onCreateView.
		isBatteryStatusEnabled = true;
		
		batteryButton.setText(R.string.stats_battery_name);
		batteryButton.setTextAppearance(this.getSherlockActivity(), R.style.OnButton);
		batteryButton.setBackgroundColor(Color.TRANSPARENT); // Remove background
		batteryButton.setCompoundDrawablesWithIntrinsicBounds(null, batteryButtonImageOn, null, null);
	}

	private void setButtonOff()
	{
		isBatteryStatusEnabled = false;
		
		batteryButton.setText(R.string.stats_battery_name);
		batteryButton.setTextAppearance(this.getSherlockActivity(), R.style.OffButton);
		batteryButton.setBackgroundColor(Color.TRANSPARENT); // Remove background
		batteryButton.setCompoundDrawablesWithIntrinsicBounds(null, batteryButtonImageOff, null, null);
	}
}
