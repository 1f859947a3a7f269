package com.ixtenix.talkingfriends.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spend figures the backend adds to a verification answer under "pI"; NaN when absent.
 */
public class VerificationData {

	private final double moneySpentInRequestedApp;
	private final double moneySpentInAllApps;

	private VerificationData(double moneySpentInRequestedApp, double moneySpentInAllApps) {
		this.moneySpentInRequestedApp = moneySpentInRequestedApp;
		this.moneySpentInAllApps = moneySpentInAllApps;
	}

	/**
	 * @return null when the body is no JSON object
	 */
	public static VerificationData parseVerificationResponse(String body) {
		// A null body gives null, as does one that is not JSON.
		if (body == null) {
			return null;
		}
		try {
			// A body without "pI" still gives an instance, with both figures NaN.
			JSONObject playIntegrity = new JSONObject(body).optJSONObject("pI");
			if (playIntegrity == null) {
				return new VerificationData(Double.NaN, Double.NaN);
			}
			// optDouble gives NaN for a missing or non-numeric key.
			return new VerificationData(playIntegrity.optDouble("mSIRA"), playIntegrity.optDouble("mSIAAs"));
		} catch (JSONException e) {
			return null;
		}
	}

	public double getMoneySpentInRequestedApp() {
		return moneySpentInRequestedApp;
	}

	public double getMoneySpentInAllApps() {
		return moneySpentInAllApps;
	}
}
