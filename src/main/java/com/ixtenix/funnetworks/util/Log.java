/*
 * Thin wrappers over android.util.Log: v and d print only while Logger's verbose or debug switch
 * is on (off and on as initialized), while i, w and e print on every call.
 */
package com.ixtenix.funnetworks.util;

/**
 * android.util.Log under the funnetworks logging switch.
 */
public class Log {

	public static void v(String tag, String message) {
		if (Logger.isVerboseEnabled()) {
			android.util.Log.v(tag, message);
		}
	}

	public static void d(String tag, String message) {
		if (Logger.isDebugEnabled()) {
			android.util.Log.d(tag, message);
		}
	}

	public static void i(String tag, String message) {
		android.util.Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		android.util.Log.w(tag, message);
	}

	public static void e(String tag, String message) {
		android.util.Log.e(tag, message);
	}
}
