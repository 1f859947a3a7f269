/*
 * Classifies product ids by substring and reports purchases to a receipts backend. statisticReport
 * checks the static disable flag and the required keys, then builds a URL carrying a SHA1
 * signature, timestamp, app, version, platform and locale parameters, and POSTs a JSON purchase
 * record. It makes up to three attempts and then, only for a 200 or 400 response, fires billing
 * verification events on the UI thread. The returned code is 200 when reporting is disabled, -1
 * when input keys are missing or no response was read, and otherwise the last server code.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class O7ChinaStatisticUtil {

	private static final String TAG = O7ChinaStatisticUtil.class.getName();

	private static boolean disableReport = false;

	private static final String SECRET = "YOUR_RECEIPT_SECRET";

	/**
	 * Returns true unless any excluded substring matches. For example, "coins_pack" gives true,
	 * "unlimited" gives false, and "unlimited_coins" stays true because it contains an underscore.
	 * The matching is case-sensitive, and a null id throws.
	 */
	public static boolean isConsumable(String productId) {
		boolean result = true;

		if (isSubscription(productId)) {
			result = false;
		}

		if (productId.contains("infinite")) {
			result = false;
		}

		if (productId.contains("unlock")) {
			result = false;
		}

		if (productId.contains("upgrade")) {
			result = false;
		}

		if (productId.contains("character")) {
			result = false;
		}

		if (productId.contains("double")) {
			result = false;
		}

		if (productId.contains("puzzles")) {
			result = false;
		}

		if (productId.contains("unlimited") && !productId.contains("_")) {
			result = false;
		}

		if (productId.contains("build")) {
			result = false;
		}

		if (productId.contains("removeads")) {
			result = false;
		}

		return result;
	}

	public static boolean isSubscription(String productId) {
		boolean result = false;

		if (productId.contains("subscription")) {
			result = true;
		}

		return result;
	}

	/**
	 * While set, statisticReport returns 200 without sending anything or firing events.
	 */
	public static void disableStatistic() {
		disableReport = true;
	}

	public static void enableStatistic() {
		disableReport = false;
	}

	/**
	 * Only checks that the keys are present, so values mapped to null still pass.
	 */
	public static boolean isDataProcessable(HashMap<String, String> purchaseData) {
		if (purchaseData.containsKey("itemId")
				&& purchaseData.containsKey("userId")
				&& purchaseData.containsKey("purchaseToken")
				&& purchaseData.containsKey("price")
				&& purchaseData.containsKey("currency")) {

			return true;
		} else {
			return false;
		}
	}

	public static int statisticReport(final Activity context,
			final EventBus eventBus,
			final HashMap<String, String> purchaseData,
			final PurchaseState result) {

		if (disableReport) {
			return 200;
		}

		if (isDataProcessable(purchaseData) == false) {
			return -1;
		}

		String url = "https://apps.receipts.example/rest/receipts/v2/users";

		String itemId = purchaseData.get("itemId");
		String userId = purchaseData.get("userId");
		String purchaseToken = purchaseData.get("purchaseToken");
		String price = purchaseData.get("price");
		String currency = purchaseData.get("currency");

		String appId = context.getPackageName();
		long timestamp = System.currentTimeMillis();
		// The same timestamp is signed, sent as "t" and put in the body, so all three match.
		String sign = Util.SHA1(userId + timestamp + SECRET);

		if (FunNetworks.getDevBackendMarker().exists()) {
			// The dev-marker substitution and replaceApps2Maybe both act on the bare base URL
			// before the query string is appended at the next steps.
			url = FunNetworks.devMarkerReplaceUrl(url);
		}
		String platform = FunNetworks.getPlatformUrlPath();

		// Only userId and the version name are URL-encoded. The tZO value is the raw offset in
		// seconds, ignoring daylight saving, so UTC+8 gives 28800.
		String urlParams = "?aId=" + appId + "&u=" + URLEncoder.encode(userId)
				+ "&s=" + sign + "&t=" + timestamp + "&aV="
				+ URLEncoder.encode(Util.getVersionName(context)) + "&lV="
				+ AppConfig.getSabretoothVersion() + "&p=" + platform
				+ "&tZO=" + TimeZone.getDefault().getRawOffset() / 1000
				+ "&lC=" + Util.getO7LanguageCodeParam();

		if (purchaseData.containsKey("accountId")) {
			urlParams += "&acId=" + purchaseData.get("accountId");
		}
		if (purchaseData.containsKey("osVersion")) {
			urlParams += "&oV=" + purchaseData.get("osVersion");
		}
		if (purchaseData.containsKey("deviceModel")) {
			urlParams += "&dM=" + purchaseData.get("deviceModel");
		}

		url = FunNetworks.replaceApps2Maybe(url, context);
		url += urlParams;

		Log.i(TAG, "O7 statistic url: " + url);

		Map<String, String> restParams = new TreeMap<String, String>();
		restParams.put("Content-Type", "application/json");

		StringBuilder responseCode = new StringBuilder();

		String purchaseState;

		// Any other state sends an empty "pS". A null result throws here.
		switch (result) {
		case PURCHASED:
			purchaseState = "VALID";
			break;
		case ERROR:
			purchaseState = "INVALID";
			break;
		case CANCELED:
			purchaseState = "CANCELED";
			break;
		default:
			purchaseState = "";
		}

		JSONObject json = new JSONObject();
		// If a put fails, the stack trace is printed and the body is sent with only the fields
		// added so far.
		try {
			json.put("id", purchaseToken);
			json.put("appId", appId);
			json.put("productId", itemId);
			json.put("timestamp", timestamp);
			json.put("currency", currency);
			json.put("price", price);
			json.put("pS", purchaseState);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// retry up to 3 times while there is no response or the service is unavailable
		int tries = 0;
		// The code stays -1 when every attempt throws, including when the result is null or lacks
		// "responseCode".
		int code = -1;
		do {
			tries++;
			Log.d(TAG, "statistic report try #" + tries);
			try {
				JSONObject reportResult = RESTClient
						.getJSONObject(url, json.toString(),
								RESTClient.RequestType.POST, FunNetworks.getUserAgent(),
								responseCode, false, restParams);
				Log.d(TAG, "O7 statistic report, json data " + reportResult);

				code = reportResult.getInt("responseCode");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} while ((code == -1 || code == 503) && tries < 3);

		Log.d(TAG, "statistic report result: " + code);

		final int responseCode2 = code;
		// A 200 fires a verify result of true plus a log event with the item id. A 400 fires only
		// a verify result of false. Any other code fires nothing and is only returned.
		if (responseCode2 == 200 || responseCode2 == 400) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					eventBus.fireEvent(CommonEvents.BILLING_VERIFY_IAP_RESULT,
							(responseCode2 == 200));
					if (responseCode2 == 200) {
						eventBus.fireEvent(
								CommonEvents.BILLING_VERIFY_IAP_RESULT_LOG_EVENT,
								itemId);
					}
				}
			});
		}

		return code;
	}
}
