package com.cybeto.sdk.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cybeto.sdk.common.util.Logger;

/**
 * Stand-in for the Bee7 ads service. Ads, impressions and click redirects live on Bee7's servers,
 * which cannot be had: a load answers an empty ad list, and a click answers no URL to open.
 */
public class Bee7Ads {

    private static final String TAG = "Bee7Ads";

    public interface Bee7AdsCallbacks {
        void onAdsLoaded(String ads);

        void onOpenAdUrl(String url);
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Bee7AdsCallbacks callbacks;

    public static void loadAds(Context context, String apiKey, final Bee7AdsCallbacks adsCallbacks) {
        Logger.debug(TAG, "loadAds {0}", apiKey);
        callbacks = adsCallbacks;
        handler.post(new Runnable() {
            @Override
            public void run() {
                adsCallbacks.onAdsLoaded("[]");
            }
        });
    }

    public static void onAdImpression(String adId) {
        Logger.debug(TAG, "onAdImpression {0}", adId);
    }

    public static void onAdClick(String adId) {
        Logger.debug(TAG, "onAdClick {0}", adId);
        final Bee7AdsCallbacks current = callbacks;
        if (current != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    current.onOpenAdUrl(null);
                }
            });
        }
    }
}
