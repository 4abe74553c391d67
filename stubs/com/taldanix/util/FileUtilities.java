// Stand-in for the maker's util library class com.taldanix.util.FileUtilities.
package com.taldanix.util;

public final class FileUtilities {
	private FileUtilities() {
	}

	/** Expands a leading ~ to the user's home folder. */
	public static String expand(String path) {
		return path.startsWith("~") ? System.getProperty("user.home") + path.substring(1) : path;
	}
}
