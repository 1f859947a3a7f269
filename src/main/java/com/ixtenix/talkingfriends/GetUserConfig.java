/*
 * Loads key-value settings from the user_config.properties asset into one shared Properties object
 * and answers lookups from it. init must run before get returns anything. A missing or unreadable
 * asset is only logged, and every key then reads as null.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user centre's settings, read from assets/user_config.properties.
 */
public class GetUserConfig {

	private static final String TAG = "GetUserConfig";
	private static final GetUserConfig instance = new GetUserConfig();

	private final Properties config = new Properties();

	public static GetUserConfig getInstance() {
		return instance;
	}

	/**
	 * Calling init again loads the file on top of the current entries, and keys with the same name
	 * are replaced.
	 */
	public void init(Activity activity) {
		try (InputStream in = activity.getAssets().open("user_config.properties")) {
			config.load(in);
		} catch (IOException e) {
			Log.w(TAG, "No user config: " + e);
		}
	}

	public String get(String key) {
		return config.getProperty(key);
	}
}
