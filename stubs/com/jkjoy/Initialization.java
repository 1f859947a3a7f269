// Stand-in for the Jinke (jkjoy) user-centre and statistics SDK, not served by any repository.
package com.jkjoy;

import android.app.Activity;
import android.util.Log;

/**
 * No user centre is reachable here: the login screen shows nothing and no login comes back on its
 * own. Only a test's own {@link #signIn(String)} answers the login listener. Statistics are logged.
 */
public class Initialization {

	private static final String TAG = "jkjoy";

	private static LoginListener loginListener;

	public static void signIn(String devId) {
		loginListener.onLoginSuccess(devId, "", 1, devId, "");
	}

	public static void init(Activity activity) {
		Log.i(TAG, "init");
	}

	public static void onActivityCreate(Activity activity) {
		Log.i(TAG, "onActivityCreate");
	}

	public static void showLogin(Activity activity) {
		Log.i(TAG, "showLogin: no user centre here");
	}

	public static void setLoginListener(LoginListener listener) {
		loginListener = listener;
	}

	public static void payRequest(int type, String roleId, int level, int vipLevel, int serverId, String orderId,
			int priceFen, String currency, String productName, String productUnique, int count) {
		logPay("payRequest", orderId, priceFen, currency, productName, productUnique);
	}

	public static void paySuccess(int type, String roleId, int level, int vipLevel, int serverId, String orderId,
			int priceFen, String currency, String productName, String productUnique, int count) {
		logPay("paySuccess", orderId, priceFen, currency, productName, productUnique);
	}

	public static void payFail(int type, String roleId, int level, int vipLevel, int serverId, String orderId,
			int priceFen, String currency, String productName, String productUnique, int count) {
		logPay("payFail", orderId, priceFen, currency, productName, productUnique);
	}

	public static void payCancel(int type, String roleId, int level, int vipLevel, int serverId, String orderId,
			int priceFen, String currency, String productName, String productUnique, int count) {
		logPay("payCancel", orderId, priceFen, currency, productName, productUnique);
	}

	private static void logPay(String state, String orderId, int priceFen, String currency, String productName,
			String productUnique) {
		Log.i(TAG, state + " " + orderId + " " + priceFen + " " + currency + " " + productName + " " + productUnique);
	}

	public static void onActivityResume() {
		Log.i(TAG, "onActivityResume");
	}

	public static void onActivityRestart() {
		Log.i(TAG, "onActivityRestart");
	}

	public static void onActivityPause() {
		Log.i(TAG, "onActivityPause");
	}

	public static void onActivityStop() {
		Log.i(TAG, "onActivityStop");
	}

	public static void onActivityDestroy() {
		Log.i(TAG, "onActivityDestroy");
	}

	/** The SDK uploads a custom event to Aliyun; here it is logged. */
	public static void customizeEventToALiYun(int eventId, String data) {
		Log.i(TAG, "customizeEventToALiYun " + eventId + " " + data);
	}

	public static String getPhoneNotchInfo() {
		return "0";
	}
}
