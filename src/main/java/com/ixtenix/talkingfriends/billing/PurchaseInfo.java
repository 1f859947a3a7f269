/*
 * Describes one purchase awaiting verification: item, token, prices, subscription flags and an
 * optional order id. AbstractPurchaseManager keeps these in a JSON-backed HashSet, so equals and
 * hashCode decide which pending requests count as duplicates. The order id is what clears or skips
 * an entry there.
 */
package com.ixtenix.talkingfriends.billing;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class PurchaseInfo {
    private String itemId;
    private String purchaseToken;
    private PricePair pricePair;
    private PricePair introductoryPricePair;
    private boolean isSubscriptionBundleEnabled;
    /**
     * Defaults to false, which is also what the five-argument constructor passes.
     */
    private boolean subscriptionRefresh = false;
    @Nullable
    private String orderId;

    public PurchaseInfo() {}

    public PurchaseInfo(String itemId, String purchaseToken, PricePair pricePair, PricePair introductoryPricePair, boolean isSubscriptionBundleEnabled) {
        // This constructor leaves orderId null, so the retry pass in AbstractPurchaseManager skips
        // such a request and clearPendingRequest can't match it.
        this(itemId, purchaseToken, pricePair, introductoryPricePair, isSubscriptionBundleEnabled, null, false);
    }

    public PurchaseInfo(String itemId, String purchaseToken, PricePair pricePair, PricePair introductoryPricePair, boolean isSubscriptionBundleEnabled,
    					@Nullable String orderId, boolean subscriptionRefresh) {
        this.itemId = itemId;
        this.purchaseToken = purchaseToken;
        this.pricePair = pricePair;
        this.introductoryPricePair = introductoryPricePair;
        this.isSubscriptionBundleEnabled = isSubscriptionBundleEnabled;
        this.orderId = orderId;
        this.subscriptionRefresh = subscriptionRefresh;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public PricePair getPricePair() {
        return pricePair;
    }

    public PricePair getIntroductoryPricePair() {
        return introductoryPricePair;
    }

    public boolean isSubscriptionBundleEnabled() {
        return isSubscriptionBundleEnabled;
    }
    
    public boolean isSubscriptionRefresh () {
		return subscriptionRefresh;
	}

    @Nullable
    public String getOrderId() {
        return orderId;
    }

	/**
	 * Identity is the item id, token, both flags and the order id. The two price pairs are left
	 * out, so purchases that differ only in price are equal and collapse into one pending entry.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PurchaseInfo that = (PurchaseInfo) o;

		if (isSubscriptionBundleEnabled != that.isSubscriptionBundleEnabled) return false;
		if (subscriptionRefresh != that.subscriptionRefresh) return false;
		// itemId and purchaseToken must be non-null on this instance, unlike orderId, which is
		// compared null-safely below.
		if (!itemId.equals(that.itemId)) return false;
		if (!purchaseToken.equals(that.purchaseToken)) return false;
		return orderId != null ? orderId.equals(that.orderId) : that.orderId == null;
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals, each step multiplying by 31, with null orderId
		// contributing 0.
		int result = itemId.hashCode();
		result = 31 * result + purchaseToken.hashCode();
		result = 31 * result + (isSubscriptionBundleEnabled ? 1 : 0);
		result = 31 * result + (subscriptionRefresh ? 1 : 0);
		result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
		return result;
	}

	@NonNull
	@Override
	public String toString() {
		// The text omits subscriptionRefresh, so two instances can print the same and still be
		// unequal.
		final StringBuilder sb = new StringBuilder("PurchaseInfo {");
		sb.append("itemId='").append(itemId).append('\'');
		sb.append(", purchaseToken='").append(purchaseToken).append('\'');
		sb.append(", pricePair=").append(pricePair);
		sb.append(", introductoryPricePair=").append(introductoryPricePair);
		sb.append(", isSubscriptionBundleEnabled=").append(isSubscriptionBundleEnabled);
		sb.append(", orderId='").append(orderId).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
