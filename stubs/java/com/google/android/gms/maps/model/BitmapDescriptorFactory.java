// Stand-in for Google Play services' maps BitmapDescriptorFactory: icons are not drawn, so no drawable is loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
