/*
 * Answers whether local notifications are off by deserializing the stored grid response under
 * "jsonResponse" into GridResponse and reading its disabledNotifications.local flag.
 */
package com.ixtenix.funnetworks.push;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;

/**
 * The notification kinds the grid turns off ("disabledNotifications" in the stored grid response).
 */
public class DisabledNotifications implements NonObfuscatable {

	private static final String TAG = DisabledNotifications.class.getSimpleName();

	public boolean local;

	public static class GridResponse implements NonObfuscatable {
		public DisabledNotifications disabledNotifications;
	}

	public static boolean isLocalNotificationDisabled(Context context) {
		try {
			GridResponse response = Util.JSONToObj(context, "jsonResponse", GridResponse.class);
			// A missing grid or section reads as not disabled, and so does a read failure below.
			return response != null && response.disabledNotifications != null && response.disabledNotifications.local;
		} catch (IOException e) {
			Logger.warning(TAG, "Unable to read the grid response", e);
			return false;
		}
	}
}
