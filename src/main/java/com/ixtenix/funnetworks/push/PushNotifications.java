package com.ixtenix.funnetworks.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Logger;

public class PushNotifications {

	private static final String TAG = PushNotifications.class.getSimpleName();

	/**
	 * Registers for push again unless the user turned push off; without force only when it never
	 * registered.
	 */
	public static void reRegister(Context context, boolean force) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (!prefs.getBoolean("pnp", true)) {
			Logger.debug(TAG, "Push turned off by the user, not registering");
			return;
		}
		// Without force, this registers only when "pnp" was never written. Registering stores
		// true, so this runs only once.
		if (force || !prefs.contains("pnp")) {
			PushHandler.register(context);
		}
	}
}
