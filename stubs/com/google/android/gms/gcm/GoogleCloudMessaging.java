// Stand-in for Google Play services' GoogleCloudMessaging: hands out registration IDs made
// locally from random UUIDs; nothing is sent over the network.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	/**
	 * @return the one instance of this stand-in; the context is not needed here
	 */
	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * @return a new registration ID, different on every call
	 * @throws IOException when no sender ID is given
	 */
	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.length() == 0) {
			throw new IOException("No sender ID");
		}
		return "regid-" + UUID.randomUUID().toString();
	}
}
