// Stand-in for the maker's util library class com.taldanix.util.MapUtilities.
package com.taldanix.util;

public final class MapUtilities {
	private MapUtilities() {
	}

	/** The value as the class (a Number from its text where it isn't one already), or null when it can't be. */
	public static Object toClass(Class<?> cls, Object value) {
		if (value == null || cls.isInstance(value))
			return value;
		if (cls == Number.class) {
			try {
				return Double.valueOf(value.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
