// Stand-in for the Jinke proxy SDK's entry point, not served by any repository.
package com.net.jinke.proxySdk;

import android.app.Activity;
import android.util.Log;

public class InitProxySdk {

	private static final String TAG = "InitProxySdk";

	public static void initProxy(Activity activity) {
		Log.i(TAG, "initProxy");
	}

	public static void setGameData(String udid, String openId) {
		Log.i(TAG, "setGameData " + udid + " " + openId);
	}

	public static void exit() {
		Log.i(TAG, "exit");
	}
}
