// Stand-in for Google Play services' GooglePlayServicesUtil: the services always count as present
// here, and the error dialog is a plain AlertDialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * @return always ConnectionResult.SUCCESS
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * @return always false: no error code can be fixed by the user here
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/**
	 * @return a dialog saying the services are unavailable; requestCode is not used
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services are unavailable (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
