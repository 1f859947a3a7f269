package com.ixtenix.talkingfriends.offers;

/**
 * The common face of the offers facades.
 */
public interface OffersCommon {
}
