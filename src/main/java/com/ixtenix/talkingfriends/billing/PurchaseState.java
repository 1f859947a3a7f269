package com.ixtenix.talkingfriends.billing;

/**
 * State of a purchase; stored in PurchaseDatabase by its ordinal.
 */
public enum PurchaseState {
	PURCHASED, CANCELED, ERROR;

	public static PurchaseState valueOf(int index) {
		// The index is the ordinal stored in the database; one outside 0..2 throws
		// ArrayIndexOutOfBoundsException.
		return values()[index];
	}
}
