/*
 * Turns the static methods marked with the runtime-retained Action annotation into device actions
 * and builds a JSON descriptor for them. getActionDescriptor reflects over this class's own
 * methods, so adding an annotated static method here is enough to advertise it. The action methods
 * get their Context from PlugLhings, so that context must be available before they run.
 */
package com.renlenix.lhings.model.actions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.renlenix.lhings.R;
import com.renlenix.lhings.controllers.PlugLhings;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used by the action manager in order to try to
 * execute the available action
 */
public final class Actions {
	/**
	 * Iterate through this class' methods in order to extract
	 * all @Action annotations 
	 * @return
	 * JSONObject containing the actions' descriptions
	 */
	@SuppressLint("DefaultLocale") public static JSONObject getActionDescriptor(){
		JSONObject actionsDescription = new JSONObject();
		
		// Only methods declared in this class are scanned, private ones included but inherited
		// ones excluded, and their order is unspecified.
		Method[] methods = Actions.class.getDeclaredMethods();
		
		for (Method m : methods) {
			if(m.isAnnotationPresent(Action.class)){
				JSONObject tmpAction = new JSONObject();
				JSONArray input = new JSONArray();
				JSONArray output = new JSONArray();
				
				Action actionAnnotation = m.getAnnotation(Action.class);
				
				try {
					tmpAction.put("name", actionAnnotation.name());
					tmpAction.put("description", actionAnnotation.description());
					
					String[] inputArrayName = actionAnnotation.argumentNames();
					String[] inputArrayType = actionAnnotation.argumentsTypes();
					JSONObject tmpInput;
					// With no argument names, or a name/type count mismatch, "input" is set to an
					// empty string and "inputs" stays an empty array; VIBRATE, with zero
					// arguments, gets inputs [].
					if(inputArrayName.length == 0 || inputArrayName.length != inputArrayType.length){
						tmpAction.put("input", "");
					}
					else{
						for(int i = 0; i < inputArrayName.length; i++){
							tmpInput = new JSONObject();
							tmpInput.put("name", inputArrayName[i]);
							// Types are lowercased, so "String" becomes "string".
							tmpInput.put("type", inputArrayType[i].toLowerCase());
							
							input.put(tmpInput);
						}
					}
					
					tmpAction.put("inputs", input);					
					// Output is a one-element array holding an empty string.
					tmpAction.put("output", output.put(""));
					tmpAction.put("controlURL", "");
					// Entries are keyed by action name, so two methods with the same name leave
					// only the last one scanned.
					actionsDescription.put(actionAnnotation.name(), tmpAction);
				} catch (JSONException e) {
					// A JSONException drops only this action; the others are still described.
					e.printStackTrace();
				}
			}
		}
		
		return actionsDescription;
	}

	/**
	 * Create a notification to the user's mobile phone
	 * @param text
	 * Actual notification's text
	 */
	@Action(argumentNames = {"text"}, argumentsTypes = {"string"}, description = "Receive notifications from your devices", name = "NOTIFICATIONS")
	public static void notifications(final String text){
		// A fixed ID makes each new notification replace the previous one instead of stacking.
		final int notificationID = 1;
		NotificationCompat.Builder lhingsNotification = new NotificationCompat.Builder(PlugLhings.getContext())
			.setContentText(text)
			.setContentTitle(PlugLhings.getStringFromRes(R.string.action_notifications_title))
			.setSmallIcon(R.drawable.ic_launcher)
			.setDefaults(Notification.DEFAULT_ALL);
		
		NotificationManager lhingsNotificationManager = (NotificationManager) PlugLhings.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		lhingsNotificationManager.notify(notificationID, lhingsNotification.build());
	}
	
	/**
	 * Make the phone vibrate for 3 seconds
	 */
	@Action(argumentNames = {}, argumentsTypes = {}, description = "Make your mobile vibrate", name = "VIBRATE")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void vibrate(){
		// hasVibrator needs API 11, hence the TargetApi annotation; vibrate(3000) runs for 3000
		// ms.
		Vibrator vibrate = (Vibrator) PlugLhings.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		
		// Not all the devices have a vibrator
		if(vibrate.hasVibrator())
			vibrate.vibrate(3000);
	}
}
