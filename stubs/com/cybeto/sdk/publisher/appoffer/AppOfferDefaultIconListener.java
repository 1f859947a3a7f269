package com.cybeto.sdk.publisher.appoffer;

import android.graphics.Bitmap;

/**
 * Stand-in for the Bee7 SDK's callback with an offer's default icon.
 */
public interface AppOfferDefaultIconListener {
    void onDefaultIcon(Bitmap icon);
}
