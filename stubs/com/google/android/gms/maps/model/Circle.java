// Stand-in for Google Play services' Circle: a map circle that only keeps its center and radius;
// nothing is drawn.
package com.google.android.gms.maps.model;

public class Circle {
	private LatLng center;
	private double radius;
	private boolean removed;

	/**
	 * Made by GoogleMap.addCircle.
	 */
	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	/**
	 * @return the radius in meters
	 */
	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	/**
	 * Marks the circle as taken off the map; its values stay readable.
	 */
	public void remove() {
		removed = true;
	}
}
