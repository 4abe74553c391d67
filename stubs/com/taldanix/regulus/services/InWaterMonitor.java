// Stand-in for the host's com.taldanix.regulus.services.InWaterMonitor: answers a flag that the launcher's console sets.
package com.taldanix.regulus.services;

public class InWaterMonitor extends Service {
	private volatile boolean inWater = false;

	public boolean isInWater() {
		return inWater;
	}

	public void setInWater(boolean inWater) {
		this.inWater = inWater;
	}
}
