// Stand-in for the host's com.taldanix.regulus.services.TimeService: the system clock.
package com.taldanix.regulus.services;

public class TimeService extends Service {
	public long nanoTime() {
		return System.nanoTime();
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
