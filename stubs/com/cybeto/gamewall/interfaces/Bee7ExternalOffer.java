package com.cybeto.gamewall.interfaces;

import android.graphics.drawable.Drawable;

import com.cybeto.sdk.publisher.appoffer.AppOffer;

/**
 * Stand-in for the Bee7 SDK's external offer: an offer from outside Bee7 (here a native ad).
 */
public interface Bee7ExternalOffer extends AppOffer {

    interface OfferCallback {
        boolean onClose(Bee7ExternalOffer offer);
    }

    Drawable getIcon();

    String getName();

    String getLocalizedDescription();

    String getCtaText();

    OfferCallback getOfferCallback();
}
