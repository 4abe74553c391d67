// Stand-in for the maker's util library class com.taldanix.util.ExceptionUtils.
package com.taldanix.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {
	private ExceptionUtils() {
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** The innermost cause, or t itself when it has none. */
	public static Throwable getRootCause(Throwable t) {
		Throwable root = t;
		while (root.getCause() != null && root.getCause() != root)
			root = root.getCause();
		return root;
	}

	public static String toString(Throwable t) {
		return t.getClass().getSimpleName() + ": " + t.getMessage();
	}
}
