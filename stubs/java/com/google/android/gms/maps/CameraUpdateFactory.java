// Stand-in for Google Play services' maps CameraUpdateFactory; zoom uses the stand-in map's scale, 360 / (256 * 2^zoom) degrees a pixel.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position);
	}

	/** Centre of the bounds, at the largest zoom (21 at most) whose span fits width x height less the padding. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		// Latitude is scaled linearly like longitude, whereas the library fits bounds on its
		// Mercator projection, so tall spans far from the equator get a different zoom.
		double degreesPerPixel = Math.max((ne.longitude - sw.longitude) / Math.max(1, width - 2 * padding),
				(ne.latitude - sw.latitude) / Math.max(1, height - 2 * padding));
		double zoom = Math.min(21, Math.log(360 / (256 * degreesPerPixel)) / Math.log(2));
		LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
		return new CameraUpdate(new CameraPosition(center, (float) zoom));
	}
}
