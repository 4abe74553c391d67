// Stand-in for the maker's util library class com.taldanix.util.TimeInterval: an immutable duration
// that parses and prints "10s", "15m", "4h", "1d" and "0".
package com.taldanix.util;

public final class TimeInterval implements Comparable<TimeInterval> {
	private static final String[] UNITS = { "d", "h", "m", "s", "ms" };
	private static final long[] MILLIS = { 86400000L, 3600000L, 60000L, 1000L, 1L };

	private final long milliseconds;

	public TimeInterval(long milliseconds) {
		this.milliseconds = milliseconds;
	}

	/** Parses a number with an optional unit (ms, s, m, h, d); a bare number is milliseconds. */
	public TimeInterval(String text) {
		String s = text.trim();
		int end = s.length();
		while (end > 0 && Character.isLetter(s.charAt(end - 1)))
			end--;
		String unit = s.substring(end);
		double number = Double.parseDouble(s.substring(0, end).trim());
		long scale = unit.isEmpty() ? 1 : -1;
		for (int i = 0; i < UNITS.length; i++)
			if (UNITS[i].equalsIgnoreCase(unit))
				scale = MILLIS[i];
		if (scale < 0)
			throw new IllegalArgumentException("Unknown time unit in \"" + text + "\"");
		this.milliseconds = Math.round(number * scale);
	}

	public long getMilliseconds() {
		return milliseconds;
	}

	@Override
	public int compareTo(TimeInterval other) {
		return Long.compare(milliseconds, other.milliseconds);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TimeInterval && ((TimeInterval) o).milliseconds == milliseconds;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(milliseconds);
	}

	/** The largest unit that divides the interval exactly, so the text parses back to the same value. */
	@Override
	public String toString() {
		if (milliseconds == 0)
			return "0";
		for (int i = 0; i < UNITS.length; i++)
			if (milliseconds % MILLIS[i] == 0)
				return (milliseconds / MILLIS[i]) + UNITS[i];
		return milliseconds + "ms";
	}
}
