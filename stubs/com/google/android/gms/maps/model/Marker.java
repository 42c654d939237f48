// Stand-in for Google Play services' Marker: a map pin that only keeps its position;
// nothing is drawn.
package com.google.android.gms.maps.model;

public class Marker {
	private LatLng position;

	/**
	 * Made by GoogleMap.addMarker.
	 */
	public Marker(MarkerOptions options) {
		position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}
}
