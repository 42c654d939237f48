// Stand-in for Google Play services' LocationClient: connects at once (reported through the main
// looper) and hands location updates to the platform's LocationManager with the GPS provider.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
	/**
	 * Extra of the update intents holding the new Location; the platform's own key, since the
	 * platform sends those intents.
	 */
	public static final String KEY_LOCATION_CHANGED = LocationManager.KEY_LOCATION_CHANGED;

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private volatile boolean connected;
	private volatile boolean connecting;

	/**
	 * Connecting never fails here, so failedListener is not kept.
	 */
	public LocationClient(Context context,
			GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	/**
	 * @return true when the intent carries no extras, so no update can be read from it
	 */
	public static boolean hasError(Intent intent) {
		return intent == null || intent.getExtras() == null;
	}

	/**
	 * Connects, then calls onConnected(null) from the main looper. Does nothing while connected
	 * or connecting. A disconnect before that call cancels it.
	 */
	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	/**
	 * Disconnects without calling any callback.
	 */
	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/**
	 * Asks the platform for GPS updates sent to callbackIntent, using the request's interval and
	 * smallest displacement.
	 */
	public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
		locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
				request.interval, request.smallestDisplacement, callbackIntent);
	}

	public void removeLocationUpdates(PendingIntent callbackIntent) {
		locationManager().removeUpdates(callbackIntent);
	}

	/**
	 * @return the platform's last known GPS location, or null if there is none
	 */
	public Location getLastLocation() {
		return locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
