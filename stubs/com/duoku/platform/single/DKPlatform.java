// Stand-in for the Baidu (Duoku) single-player game SDK (init, pay centre, exit dialog, statistics), not served by any repository.
package com.duoku.platform.single;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.duoku.platform.single.callback.IDKSDKCallBack;
import com.duoku.platform.single.item.GamePropsInfo;

/**
 * No pay service is reachable here: the pay centre answers every order as failed (3011). Only a
 * test's own {@link #payNextOrder()} makes the next order answer as paid (3010). The exit dialog
 * answers as confirmed.
 */
public class DKPlatform {

	private static final String TAG = "DKPlatform";
	private static final DKPlatform instance = new DKPlatform();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean payNextOrder;

	public static DKPlatform getInstance() {
		return instance;
	}

	public void payNextOrder() {
		payNextOrder = true;
	}

	public void init(Activity activity, boolean landscape, DKPlatformSettings.SdkMode mode, IDKSDKCallBack callBack) {
		Log.i(TAG, "init landscape=" + landscape + " mode=" + mode);
		answer(callBack, "{\"function_code\":5001}");
	}

	public void bdgameInit(Activity activity, IDKSDKCallBack callBack) {
		Log.i(TAG, "bdgameInit");
		answer(callBack, "{}");
	}

	public void resumeBaiduMobileStatistic(Activity activity) {
		Log.i(TAG, "resumeBaiduMobileStatistic");
	}

	public void pauseBaiduMobileStatistic(Activity activity) {
		Log.i(TAG, "pauseBaiduMobileStatistic");
	}

	public void invokePayCenterActivity(Activity activity, GamePropsInfo info, Object cmmData, Object ybkData,
			IDKSDKCallBack callBack) {
		int status = payNextOrder ? 3010 : 3011;
		payNextOrder = false;
		Log.i(TAG, "pay centre: " + info + " -> " + status);
		answer(callBack, "{\"function_status_code\":" + status + "}");
	}

	public void bdgameExit(Activity activity, IDKSDKCallBack callBack) {
		Log.i(TAG, "exit dialog confirmed");
		answer(callBack, "{}");
	}

	private void answer(final IDKSDKCallBack callBack, final String response) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onResponse(response);
			}
		});
	}
}
