package com.ixtenix.funnetworks;

import com.ixtenix.funnetworks.util.Logger;

import java.util.Arrays;

/**
 * Analytics events; this build has no analytics service for them, so they are logged.
 */
public class Analytics {

	private static final String TAG = "Analytics";

	/**
	 * Params print as a list, e.g. logEvent open [1, x].
	 */
	public static void logEvent(String eventId, Object... params) {
		Logger.debug(TAG, "logEvent %s %s", eventId, Arrays.toString(params));
	}
}
