// Stand-in for Google Play services' maps Circle: a centre and a radius in metres kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {
	private LatLng center;
	private double radius;

	public Circle(CircleOptions options) {
		this.center = options.center;
		this.radius = options.radius;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}
}
