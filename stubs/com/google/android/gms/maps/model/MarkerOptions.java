// Stand-in for Google Play services' MarkerOptions: keeps the values a Marker is built from.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	LatLng position;
	String title;
	float alpha = 1;
	boolean flat;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions alpha(float alpha) {
		this.alpha = alpha;
		return this;
	}

	public MarkerOptions flat(boolean flat) {
		this.flat = flat;
		return this;
	}
}
