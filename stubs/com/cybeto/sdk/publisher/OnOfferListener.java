package com.cybeto.sdk.publisher;

/**
 * Stand-in for the Bee7 SDK's offer install/open callbacks.
 */
public interface OnOfferListener {
    void onOfferConnected(String offerId);

    void onOfferDisconnected(String offerId);

    void onConnectedOfferClick(String offerId);
}
