package com.renlenix.lhings.controllers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renlenix.lhings.R;
import com.renlenix.lhings.utils.Constants;
import com.renlenix.lhings.view.fragments.ErrorDialogFragment;

/**
 * The application. Gives the model its context and resources, and tells the user, on the current
 * activity, what happened while the controller talked to the cloud.
 */
public class PlugLhings extends Application {

	private static Context context;
	private static Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	public static String getStringFromRes(int id) {
		return context.getString(id);
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/**
	 * @return whether the device has an active network connection
	 */
	public static boolean checkConnection() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * When Google Play services are not available, the current activity shows their error dialog,
	 * whose result comes back with CONNECTION_FAILURE_RESOLUTION_REQUEST.
	 */
	public static boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS)
			return true;
		if (currentActivity instanceof FragmentActivity && GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();
			errorFragment.setDialog(GooglePlayServicesUtil.getErrorDialog(resultCode, currentActivity,
					Constants.CONNECTION_FAILURE_RESOLUTION_REQUEST));
			errorFragment.show(((FragmentActivity) currentActivity).getSupportFragmentManager(), "Play services");
		}
		return false;
	}

	public static void onNoConnection() {
		notifyUser(R.string.no_connection_message);
	}

	public static void onQuotaExcedeed() {
		notifyUser(R.string.quota_exceeded_message);
	}

	public static void onTimeout() {
		notifyUser(R.string.timeout_message);
	}

	/**
	 * Called from the controller's thread too: the toast is shown on the UI thread.
	 */
	private static void notifyUser(final int message) {
		final Activity activity = currentActivity;
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			});
	}
}
