// Stand-in for the jkjoy China publisher SDK (not served): logs what the app hands it.
package com.jkjoy;

import android.util.Log;

public class Initialization {

	private static final String TAG = "jkjoy";

	/** The SDK uploads a custom event to Aliyun; here it is logged. */
	public static void customizeEventToALiYun(int eventId, String data) {
		Log.i(TAG, "customizeEventToALiYun " + eventId + " " + data);
	}
}
