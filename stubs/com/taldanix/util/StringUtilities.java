// Stand-in for the maker's util library class com.taldanix.util.StringUtilities.
package com.taldanix.util;

public final class StringUtilities {
	private StringUtilities() {
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
