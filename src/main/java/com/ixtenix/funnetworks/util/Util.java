package com.ixtenix.funnetworks.util;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Util {

	public static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static int convertDpToPx(DisplayMetrics displayMetrics, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	public static void ensureUiThread() {
		if (!isUiThread()) {
			throw new IllegalStateException("Not on the UI thread");
		}
	}
}
