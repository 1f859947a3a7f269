package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.util.Pair;

import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.List;
import java.util.Set;

/**
 * A store's in-app billing.
 */
public interface PurchaseManager {

	String getStoreName();

	void checkBillingSupported(List<String> itemIds);

	void updatePrices(List<String> itemIds);

	String getPrice(String itemId);

	PricePair getPricePair(String itemId);

	String getIntroductoryPrice(String itemId);

	PricePair getIntroductoryPricePair(String itemId);

	boolean buy(String itemId);

	boolean buy(String itemId, String developerPayload);

	void consume(String itemId);

	void consumeDebug();

	void cancelSubscriptions(List<String> subscriptions);

	List<PurchaseStateChangeData> readAllOrders();

	Set<String> getBoughtIapIds();

	String getSubscriptionBundleId();

	List<String> getRevokedIaps();

	boolean isBillingAvailable();

	boolean isSubscriptionBundleEnabled();

	boolean quitWithCustomAd();

	void SdkLogin();

	void Compensation();

	/**
	 * The funnetworks Util under the name the purchase managers use, with the verification of a
	 * store purchase with the backend.
	 */
	class Util extends com.ixtenix.funnetworks.util.Util {

		/**
		 * Asks the backend to verify the purchase (blocking: call off the main thread) and fires
		 * on the main thread -203 with the verdict, -204 with the item id when verified, and -208
		 * with the spend figures when the answer has any. No event when no verdict came back.
		 */
		public static void verifyIap(Activity activity, final EventBus eventBus, String udid, final String itemId,
				String token, Pair<Float, String> priceInfo) {
			// A null price sends neither price nor currency.
			PricePair pricePair = priceInfo == null ? null : new PricePair(priceInfo.first, priceInfo.second);
			PurchaseInfo purchaseInfo = new PurchaseInfo(itemId, token, pricePair, null, false);
			// The magic salts the SHA1 signature of the request in PurchaseUtil.verifyIap.
			String signatureMagic = Signature.getSignatureMagic(SignatureType.IAP, activity.getApplicationContext());
			Response response = PurchaseUtil.verifyIap(activity.getApplicationContext(), purchaseInfo, signatureMagic);
			// Null means no answer, and codes of 500 and up or below 1 mean no verdict; neither
			// fires an event.
			if (response == null || !response.isValid()) {
				return;
			}
			// Only 200 counts as verified; any other code below 500, for example 400, fires -203
			// with false.
			final boolean verified = response.getCode() == 200;
			// Parsed here, off the main thread; null when the body is absent or is not a JSON
			// object.
			final VerificationData verificationData = VerificationData.parseVerificationResponse(response.getBody());
			// Only the final copies taken above reach the main thread.
			postOnMainThread(() -> {
				eventBus.fireEvent(-203, verified);
				if (verified) {
					eventBus.fireEvent(-204, itemId);
				}
				if (verificationData != null) {
					eventBus.fireEvent(-208, verificationData);
				}
			});
		}
	}
}
