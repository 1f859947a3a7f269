package com.ixtenix.talkingfriends.china;

import android.app.Activity;

/**
 * The game's and the store channel's keys.
 */
class KeyHouse {

	private static final String GAME_KEY = "YOUR_GAME_KEY";
	private static final String STORE_KEY = "baidu";

	static String getGameKey(Activity activity) {
		return GAME_KEY;
	}

	/**
	 * The same constant on every call.
	 */
	static String getStoreKey() {
		return STORE_KEY;
	}
}
