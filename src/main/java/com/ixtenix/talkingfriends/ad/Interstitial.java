package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

/**
 * The legacy interstitial. The O7 ads library shows the interstitials in this build, so this one
 * has no providers: it never fetches or shows an ad.
 */
public class Interstitial {

    /**
     * A public, mutable array: callers can replace it or change its entries.
     */
    public static String[] availableProviders = {"None available"};

    /**
     * The callback is not kept.
     */
    public Interstitial(AdInterfaces.AdManagerCallback adManagerCallback) {
    }

    public static String[] getAvailableProviders() {
        return availableProviders;
    }

    /**
     * The provider is ignored.
     */
    public void setManuallySelectedProvider(String provider) {
    }

    public void fetchAd() {
    }

    /**
     * Always false, since no ad is ever shown.
     */
    public boolean showAd() {
        return false;
    }

    public void hideAd() {
    }

    /**
     * 0: no interstitial was shown.
     */
    public long getLastAdShown() {
        return 0;
    }

    /**
     * Seconds to keep between full-screen ads; 0, as none is shown.
     */
    public int getAdFullScreenTimespan() {
        return 0;
    }

    public void onResume(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
