package com.ixtenix.talkingfriends.offers;

/**
 * Told of the offers' results by the offers facade that has one.
 */
public interface OffersCallback {
}
