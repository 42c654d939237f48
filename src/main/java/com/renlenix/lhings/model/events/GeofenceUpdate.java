package com.renlenix.lhings.model.events;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.model.services.LocationUpdateService;

/**
 * Manage the updates for the geofence functionality
 * It is implemented as a singleton since we want to use only
 * one instance (and therefore one call)
 */
public class GeofenceUpdate implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	
	// Update interval in seconds
	public static final int UPDATE_INTERVAL_IN_SECONDS = 120;

	// Milliseconds per second
	private static final int MILLISECONDS_PER_SECOND = 1000;

	// Update interval, set to 2 minutes
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;

	// Fastest update interval, set to 1 minute
	private static final long FASTEST_INTERVAL = 1000 * 60;

	// Interval in seconds
	private static final int FASTEST_INTERVAL_IN_SECONDS = 60;

	/**
	 * Updates are delivered only after a move of at least this many meters, as well as the
	 * interval limits.
	 */
	private static final float SMALLEST_DISPLACEMENT_METERS = 200;

	// Parameters of the location updates
	LocationRequest mLocationRequest = LocationRequest.create();

	// Store the current location client
	LocationClient mLocationClient;

	// PendingIntent used to send location updates to LocationUpdateService
	private PendingIntent mLocationUpdatePendingIntent;
	
	// Actual instance
	private static GeofenceUpdate _mUpdate = null;

	// Were we starting an update (useful for communication between callbacks)
	boolean isStarting;
	
	// Keep track of current geofence
	String geofenceName;

	/**
	 * Initialize the needed variables to fetch the location updates
	 */
	private GeofenceUpdate(){
		// Used in order to get the best quality as soon as possible
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Update every UPDATE_INTERVAL
		mLocationRequest.setInterval(UPDATE_INTERVAL);

		// Set the fastest update interval to 1 minute
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

		// This object serves as both connection and failure listener; connect is asynchronous, so
		// deferred work runs in onConnected.
		mLocationClient = new LocationClient(PlugLhings.getContext(), this, this);

		mLocationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT_METERS);

		isStarting = false;

		mLocationUpdatePendingIntent = null;
	}
	
	/**
	 * @return
	 * Instance of the class with the updates (singleton)
	 */
	public static GeofenceUpdate getInstance(){
		// Created on first use; later calls share one client and one PendingIntent.
		if(_mUpdate == null)
			_mUpdate = new GeofenceUpdate();
		
		return _mUpdate;
	}

	/**
	 * Starts receiving location update to the app's service (periodic)
	 */
	public void requestUpdates(String name){
		geofenceName = name;
		
		// Tells onConnected whether to request or remove updates once a pending connect completes.
		isStarting = true;
		
		if(!mLocationClient.isConnected()){
			mLocationClient.connect();
		}
		else{
			mLocationClient.requestLocationUpdates(mLocationRequest,
					getRequestPendingIntent());
			if(geofenceName != null)
				notifyController("start");
		}
	}
	
	/**
	 * Starts receiving location update to the app's service (periodic)
	 */
	public void requestUpdates(){
		requestUpdates(null);
	}

	public void stopUpdates(String name){
		geofenceName = name;
		
		isStarting = false;
		
		if(mLocationClient.isConnected()){
			mLocationClient.removeLocationUpdates(getRequestPendingIntent());
			mLocationClient.disconnect();
			// Only a named geofence broadcasts "stop"; the no-argument overload stays silent.
			if(name != null)
				notifyController("stop");
		}
		else{
			// Connecting with isStarting false makes onConnected remove the updates and then
			// disconnect.
			mLocationClient.connect();
		}
	}
	
	public void stopUpdates(){
		stopUpdates(null);
	}

	/**
	 * Retrieve the appropriate PendingIntent, creating it the first time
	 */
	public PendingIntent getRequestPendingIntent(){
		// Returning the same PendingIntent lets removeLocationUpdates match the one given to
		// requestLocationUpdates.
		if (mLocationUpdatePendingIntent != null){
			return mLocationUpdatePendingIntent;
		}
		else{
			Intent intent = new Intent(PlugLhings.getContext(), LocationUpdateService.class);

			// Request code 1 with FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent
			// and updates its extras.
			mLocationUpdatePendingIntent = PendingIntent.getService(PlugLhings.getContext(),
					1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			return mLocationUpdatePendingIntent;
		}
	}

	@Override
	/**
	 * Bundle provided to us in the onConnected method, unused in our
	 * case, but provided for consistency with the GooglePlayServicesClient API
	 */
	public void onConnected(Bundle connectionHint) {
		if(isStarting){
			mLocationClient.requestLocationUpdates(mLocationRequest, 
					getRequestPendingIntent());
			if(geofenceName != null)
				notifyController("start");
		}
		else{
			mLocationClient.removeLocationUpdates(getRequestPendingIntent());
			mLocationClient.disconnect();
			if(geofenceName != null)
				notifyController("stop");
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		onError();
	}

	@Override
	public void onDisconnected() {
		onError();
	}
	
	private void onError(){
		// As for start and stop, only a named geofence broadcasts the error. A new client takes
		// the place of the failed one for the next request.
		mLocationClient = new LocationClient(PlugLhings.getContext(), this, this);
		if(geofenceName != null)
			notifyController("error");
	}
	
	/**
	 * Share the current status to the activity through LocalBroadcast
	 */
	private void notifyController(String message){
		// Receivers must register with LocalBroadcastManager for action "geofence"; "message" is
		// "start", "stop" or "error".
		Intent intent = new Intent("geofence");
		intent.putExtra("name", geofenceName);
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(
				PlugLhings.getContext()).sendBroadcast(intent);
	}
}
