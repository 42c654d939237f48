package com.renlenix.lhings.model.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.model.PersistentLayer;

import java.io.IOException;

/**
 * Obtains a GCM registration ID, or reuses the one cached in PersistentLayer while the app version
 * matches and it has not expired.
 */
public class Gcm {
	/**
	 * Sender ID (project number) used to register with GCM.
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	String regid;

	/**
	 * Server registration expiration time, in milliseconds: 1 week
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 60 * 60 * 24 * 7;

	GoogleCloudMessaging gcm;

	/**
	 * This method is the responsible for:
	 * <ul>
	 * <li>Get a registration ID from the GCM server</li>
	 * <li>Store the registration info in the app user context</li>
	 * </ul>
	 * @return the registration ID used to receive messages from Lhings server
	 */
	public String init() {		
		gcm = GoogleCloudMessaging.getInstance(PlugLhings.getContext());
		regid = getRegistrationId(PlugLhings.getContext());

		// regid is empty when nothing is stored, the versionCode changed or the registration
		// expired; register blocks on the network, so init must not run on the main thread.
		if (regid.isEmpty()) {
			// If registration fails, regid stays empty and init returns an empty string.
			register();
		}

		return regid;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * user preferences
	 */
	private void storeRegistrationId(Context context, String regId) {
		int appVersion = getAppVersion(context);

		PersistentLayer.setRegid(regid);
		PersistentLayer.setAppVersion(appVersion);

		// Registering at time t gives expiry t + 604,800,000 ms (7 days); the int product of the
		// constant fits without overflow.
		long expirationTime = System.currentTimeMillis()
				+ REGISTRATION_EXPIRY_TIME_MS;
		PersistentLayer.setServerExpirationTime(expirationTime);
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		String registrationId = PersistentLayer.getRegid();
		if (registrationId.length() == 0) {
			return "";
		}
		// Check if app was updated; if so, it must clear registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = PersistentLayer.getAppVersion();
		int currentVersion = getAppVersion(context);
		// Either a new app version or expiry forces a fresh registration by returning empty.
		if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers (blocking call).
	 * <p>
	 * Stores the registration ID and the app versionCode in the persistent layer.
	 */
	private void register() {
		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(PlugLhings.getContext());
			}
			regid = gcm.register(SENDER_ID);
			storeRegistrationId(PlugLhings.getContext(), regid);
		} catch (IOException ex) {
			// Registration failed; the registration ID stays empty
		}
	}

	/**
	 * Gets the versionCode of the application
	 * 
	 * @return versionCode
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// versionCode changes with each release, which is what invalidates a stored ID.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Checks if the registration has expired.
	 * 
	 * @return true if the registration has expired.
	 */
	private boolean isRegistrationExpired(Context context) {
		// checks if the information is not stale
		long expirationTime = 0;
		try {
			// If the getter throws NullPointerException, expirationTime stays 0 and the
			// registration counts as expired.
			expirationTime = PersistentLayer.getServerExpitationTime();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// The comparison is strict, so exactly at the expiry time the registration is still valid.
		return System.currentTimeMillis() > expirationTime;
	}
}
