/*
 * Immutable value holding one order's state change, set once in the constructor. Most fields have
 * a getter, and the purchase token getter always returns null.
 */
package com.ixtenix.talkingfriends.billing;

/**
 * Data of the purchase state change event (-202).
 */
public class PurchaseStateChangeData {

	private final String orderId;
	private final PurchaseState purchaseState;
	private final String itemId;
	private final int quantity;
	private final long purchaseTime;
	private final String developerPayload;
	private final boolean justRestore;

	/**
	 * No argument is checked; nulls are stored as given.
	 */
	public PurchaseStateChangeData(String orderId, PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload, boolean justRestore) {
		this.orderId = orderId;
		this.purchaseState = purchaseState;
		this.itemId = itemId;
		this.quantity = quantity;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
		this.justRestore = justRestore;
	}

	public PurchaseState getPurchaseState() {
		return purchaseState;
	}

	public String getItemId() {
		return itemId;
	}

	public String getOrderId() {
		return orderId;
	}

	/**
	 * The stores this build has give no purchase token.
	 */
	public String getPurchaseToken() {
		return null;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	/**
	 * Reads the restore flag exactly as it was passed in.
	 */
	public boolean getJustRestore() {
		return justRestore;
	}
}
