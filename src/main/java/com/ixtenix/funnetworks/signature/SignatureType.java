/*
 * The request kinds a signature can be made for.
 */
package com.ixtenix.funnetworks.signature;

public enum SignatureType {
	IAP, EVENT, EXCEPTION, PLAYER_ID, PUSH_NOTIFICATION
}
