/*
 * Three-method contract: a can-show check and two event notices.
 */
package com.ixtenix.talkingfriends.ad.postitial;

public interface PostitialCallback {
    boolean canShowPostitial();

    void postitialShown();

    void postitialRetrieved();
}
