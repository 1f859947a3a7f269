/*
 * Static billing helpers. One shared progress dialog is shown and hidden on the UI thread,
 * consumability is delegated to O7ChinaStatisticUtil, and purchases are verified with the backend.
 * verifyIap builds a JSON body from the purchase, signs the request URL, posts it, and reads the
 * whole reply as UTF-8 into a Response; any failure is logged and becomes null.
 * PurchaseManager.Util.verifyIap calls it and turns the Response into events.
 */
package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.china.O7ChinaStatisticUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PurchaseUtil {

	private static final String TAG = "PurchaseUtil";

	private static final String VERIFY_IAP_PATH = "/rest/iap/verify";

	/**
	 * Read and written only inside runOnUiThread blocks, so every access happens on the main
	 * thread. The null check makes repeated show calls keep a single dialog.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Shows a spinner over the activity until hideProgressBar; may be called from any thread.
	 */
	public static void showProgressBar(final Activity activity) {
		activity.runOnUiThread(() -> {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(activity, null, null, true);
			}
		});
	}

	/**
	 * May be called from any thread; calling it with no dialog showing does nothing.
	 */
	public static void hideProgressBar(Activity activity) {
		activity.runOnUiThread(() -> {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		});
	}

	public static boolean isDisableVerifyIap() {
		return false;
	}

	public static boolean isConsumable(String productId) {
		return O7ChinaStatisticUtil.isConsumable(productId);
	}

	/**
	 * Posts the purchase to the backend's verification, signed with the IAP signature magic.
	 *
	 * @return the backend's answer, or null when none came
	 */
	public static Response verifyIap(Context context, PurchaseInfo purchaseInfo, String signatureMagic) {
		MyHttpResponse httpResponse = null;
		try {
			JSONObject data = new JSONObject();
			data.put("itemId", purchaseInfo.getItemId());
			// A null token or order id leaves that key out of the body, since JSONObject.put with
			// a null value removes the key.
			data.put("purchaseToken", purchaseInfo.getPurchaseToken());
			data.put("orderId", purchaseInfo.getOrderId());
			// Price and currency are sent only when the purchase has a price pair.
			if (purchaseInfo.getPricePair() != null) {
				data.put("price", purchaseInfo.getPricePair().getAmount());
				data.put("currency", purchaseInfo.getPricePair().getCurrency());
			}
			String uid = FunNetworks.getUDID();
			long ts = System.currentTimeMillis();
			// s is the SHA-1 of uid, ts and the magic joined in that order. For example, uid "u1"
			// and ts 1700 give SHA1("u11700" + magic), and the same uid and ts go into the query.
			String url = Uri.parse(FunNetworks.getBaseUrl(context) + VERIFY_IAP_PATH).buildUpon()
					.appendQueryParameter("uid", uid)
					.appendQueryParameter("ts", String.valueOf(ts))
					.appendQueryParameter("s", Util.SHA1(uid + ts + signatureMagic))
					.build().toString();
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json");
			httpResponse = RESTClient.getResponse(url, data.toString(), RESTClient.RequestType.POST,
					FunNetworks.getUserAgent(), new StringBuilder(), null, headers);
			Logger.debug(TAG, "verifyIap %s -> %s", purchaseInfo, httpResponse.getResponseCode());
			// The body is null when the response has no stream.
			return new Response(httpResponse.getResponseCode(), read(httpResponse.getResponse()));
		} catch (Exception e) {
			Logger.warning(TAG, "verifyIap %s failed", purchaseInfo, e);
			return null;
		} finally {
			// Runs on every path once a response exists, after its body has been read.
			if (httpResponse != null) {
				httpResponse.closeConnection();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// The bytes are decoded as UTF-8 whatever charset the response declares.
		return out.toString("UTF-8");
	}
}
