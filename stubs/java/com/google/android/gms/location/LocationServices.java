// Stand-in for Google Play services' LocationServices and FusedLocationApi: updates come from Android's LocationManager (GPS provider).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		/** The platform listener registered for each caller's listener, so that remove finds it. */
		private final Map<LocationListener, android.location.LocationListener> adapters = new HashMap<LocationListener, android.location.LocationListener>();

		/**
		 * The client's connection is not checked here; the library throws IllegalStateException if
		 * the client is not connected yet, and it returns a PendingResult where this method
		 * returns nothing.
		 */
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			removeLocationUpdates(client, listener);
			android.location.LocationListener adapter = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			adapters.put(listener, adapter);
			locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, adapter);
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener adapter = adapters.remove(listener);
			if (adapter != null) {
				locationManager(client).removeUpdates(adapter);
			}
		}

		private LocationManager locationManager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
}
