package com.cybeto.sdk.publisher.appoffer;

import android.content.Context;

import java.net.URL;

/**
 * Stand-in for the Bee7 SDK's app offer: one entry the wall or an ad unit shows.
 */
public interface AppOffer {

    enum IconUrlSize {
        LARGE
    }

    String getVideoUrl();

    String getCreativeUrl();

    String getLocalizedName();

    double getUserRating();

    URL getIconUrl(IconUrlSize size);

    void getDefaultIconBitmap(Context context, IconUrlSize size, AppOfferDefaultIconListener listener);
}
