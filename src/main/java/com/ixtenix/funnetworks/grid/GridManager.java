package com.ixtenix.funnetworks.grid;

import android.content.Context;

import com.ixtenix.funnetworks.util.Util;

public class GridManager {

	/**
	 * SHA-1 of the user id, sent where the id itself is not.
	 */
	public static String getUdidHash(Context context) {
		return Util.SHA1(Util.getUDID(context, true));
	}

	/**
	 * The time ("gts") of the grid last received, 0 without one.
	 */
	public static long getGts(Context context) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("gts", 0);
	}
}
