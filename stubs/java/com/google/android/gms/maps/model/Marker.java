// Stand-in for Google Play services' maps Marker: a point kept by the stand-in GoogleMap; its info window is only a shown flag.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> markers;
	private LatLng position;
	private String title;
	private boolean infoWindowShown;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void remove() {
		markers.remove(this);
	}

	/** One info window is open at a time on a map. */
	public void showInfoWindow() {
		for (Marker marker : markers) {
			marker.infoWindowShown = false;
		}
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
