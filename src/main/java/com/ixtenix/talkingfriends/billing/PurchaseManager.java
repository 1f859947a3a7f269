package com.ixtenix.talkingfriends.billing;

/**
 * A store's in-app billing.
 */
public interface PurchaseManager {
}
