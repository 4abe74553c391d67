// Stand-in for the maker's class com.taldanix.math.LLT: a latitude, longitude and time.
package com.taldanix.math;

public class LLT {
	private final double latitude;
	private final double longitude;
	private final long time;

	public LLT(double latitude, double longitude, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Epoch milliseconds. */
	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude + "@" + time;
	}
}
