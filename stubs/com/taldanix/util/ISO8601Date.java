// Stand-in for the maker's util library class com.taldanix.util.ISO8601Date: epoch milliseconds and
// durations as ISO 8601 text.
package com.taldanix.util;

import java.time.Duration;
import java.time.Instant;

public final class ISO8601Date {
	private ISO8601Date() {
	}

	public static String toString(long epochMs) {
		return Instant.ofEpochMilli(epochMs).toString();
	}

	public static String format(long epochMs) {
		return toString(epochMs);
	}

	/** A duration such as PT1H2M3S; negative durations keep their sign. */
	public static String toPeriodString(long durationMs) {
		return Duration.ofMillis(durationMs).toString();
	}
}
