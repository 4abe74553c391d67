// Stand-in for the maker's logging class com.taldanix.logging.Logger: names the caller for log tags.
package com.taldanix.logging;

public final class Logger {
	private Logger() {
	}

	private static StackTraceElement caller() {
		// [0] getStackTrace, [1] caller(), [2] hereX(), [3] the code that asked
		return Thread.currentThread().getStackTrace()[3];
	}

	public static String hereMethod() {
		return caller().getMethodName();
	}

	public static String hereLine() {
		StackTraceElement e = caller();
		return e.getFileName() + ":" + e.getLineNumber();
	}

	public static String hereThread() {
		return Thread.currentThread().getName();
	}
}
