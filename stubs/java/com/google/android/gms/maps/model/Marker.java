// Stand-in for Google Play services' maps Marker: a point kept by the stand-in GoogleMap, which draws no info window.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> markers;
	private LatLng position;
	private String title;

	/** markers: the map's list, which holds this marker until remove or clear. */
	public Marker(List<Marker> markers, MarkerOptions options) {
		this.markers = markers;
		this.position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void remove() {
		markers.remove(this);
	}

	public void showInfoWindow() {
	}

	public void hideInfoWindow() {
	}
}
