// Stand-in for Google Play services' LocationRequest: only the interval is handed on (to Android's LocationManager, GPS provider).
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	/**
	 * Starts at 0 here; the library's LocationRequest.create() starts with a non-zero default
	 * interval.
	 */
	private long interval;

	public LocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	/** The GPS provider gives one rate, the interval; a fastest rate has nothing to set. */
	public LocationRequest setFastestInterval(long fastestInterval) {
		return this;
	}

	/** Updates always come from the GPS provider, the high-accuracy one. */
	public LocationRequest setPriority(int priority) {
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
