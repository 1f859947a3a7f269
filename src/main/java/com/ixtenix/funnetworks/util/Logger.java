/*
 * Printf-style log calls check a static switch where there is one, build the message with format,
 * and pass any trailing Throwable to android.util.Log so its stack trace is printed. Debug starts
 * on and verbose starts off, and no setter is declared here. Log reads the same two switches
 * through isDebugEnabled and isVerboseEnabled.
 */
package com.ixtenix.funnetworks.util;

import java.util.IllegalFormatException;

/**
 * Printf-style logging (%s placeholders). A Throwable given as the last argument is logged with
 * its stack trace.
 */
public class Logger {

	private static boolean debugEnabled = true;
	private static boolean verboseEnabled = false;

	public static String createTag(Class<?> clazz) {
		return clazz.getSimpleName();
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static boolean isVerboseEnabled() {
		return verboseEnabled;
	}

	public static void verbose(String tag, String format, Object... args) {
		if (verboseEnabled) {
			android.util.Log.v(tag, format(format, args), throwable(args));
		}
	}

	public static void debug(String tag, String format, Object... args) {
		if (debugEnabled) {
			android.util.Log.d(tag, format(format, args), throwable(args));
		}
	}

	public static void info(String tag, String format, Object... args) {
		android.util.Log.i(tag, format(format, args), throwable(args));
	}

	public static void warning(String tag, String format, Object... args) {
		android.util.Log.w(tag, format(format, args), throwable(args));
	}

	public static void warn(String tag, String format, Object... args) {
		warning(tag, format, args);
	}

	public static void error(String tag, String format, Object... args) {
		android.util.Log.e(tag, format(format, args), throwable(args));
	}

	/**
	 * With no args, the format is returned unchanged, and a null format becomes "null". If
	 * String.format rejects the pattern, for example "count %d" with the arg "x", the result is
	 * "count %d x": the raw format followed by each arg after a space.
	 */
	static String format(String format, Object... args) {
		if (format == null || args == null || args.length == 0) {
			return String.valueOf(format);
		}
		try {
			return String.format(format, args);
		} catch (IllegalFormatException e) {
			StringBuilder message = new StringBuilder(format);
			for (Object arg : args) {
				message.append(' ').append(arg);
			}
			return message.toString();
		}
	}

	/**
	 * Only the last argument is checked. The Throwable also stays in args, so format either uses
	 * it for a placeholder, ignores it as an extra argument, or appends it in the fallback.
	 */
	private static Throwable throwable(Object... args) {
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			return (Throwable) args[args.length - 1];
		}
		return null;
	}
}
