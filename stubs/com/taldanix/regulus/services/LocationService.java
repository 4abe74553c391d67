// Stand-in for the host's com.taldanix.regulus.services.LocationService: a fixed position (the
// launcher's setting) and the system time, for there is no GPS.
package com.taldanix.regulus.services;

import com.taldanix.math.LLT;
import com.taldanix.util.ObservableObject;

public class LocationService extends Service {
	private final ObservableObject<LLT> location;

	public LocationService(double latitude, double longitude) {
		location = new ObservableObject<>(new LLT(latitude, longitude, System.currentTimeMillis()));
	}

	public ObservableObject<LLT> getLocation() {
		return location;
	}

	public LLT getGPSorSystemLLT() {
		LLT fix = location.get();
		return new LLT(fix.getLatitude(), fix.getLongitude(), System.currentTimeMillis());
	}
}
