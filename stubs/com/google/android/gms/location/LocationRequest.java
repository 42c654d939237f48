// Stand-in for Google Play services' LocationRequest: only keeps the values it is given, for
// LocationClient to read.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority = PRIORITY_HIGH_ACCURACY;
	long interval = 0;
	long fastestInterval = 0;
	float smallestDisplacement = 0;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * @param interval in milliseconds
	 */
	public LocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	/**
	 * @param fastestInterval in milliseconds
	 */
	public LocationRequest setFastestInterval(long fastestInterval) {
		this.fastestInterval = fastestInterval;
		return this;
	}

	/**
	 * @param meters smallest move between two updates
	 */
	public LocationRequest setSmallestDisplacement(float meters) {
		this.smallestDisplacement = meters;
		return this;
	}
}
