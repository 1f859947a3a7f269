package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK's entry point (the served SDKs need libraries that are not served). */
public final class FacebookSdk {

	public interface InitializeCallback {
		void onInitialized();
	}

	private static final String SDK_VERSION = "4.x stand-in";

	/**
	 * Fixed value here, unlike the SDK, which gives its real version.
	 */
	public static String getSdkVersion() {
		return SDK_VERSION;
	}

	/** Nothing to set up here: calls back on the caller's thread. */
	public static void sdkInitialize(Context context, InitializeCallback callback) {
		if (callback != null) {
			callback.onInitialized();
		}
	}
}
