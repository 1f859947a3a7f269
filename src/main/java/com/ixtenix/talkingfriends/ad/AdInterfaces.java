/*
 * Groups, as nested types with no behavior, the interfaces the ad code calls back through.
 * AdManagerCallback is the wide contract an app fills in so ad code can reach its activity,
 * preferences, drawing and soft-pause state, point crediting and event logging. The smaller
 * interfaces cover the ad label's height and back presses. Four of them declare no methods, and
 * BaseAdManager extends three of those along with OnBackPressedListener.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.clips.ClipProvider;
import com.ixtenix.talkingfriends.offers.OfferProvider;

import java.util.Set;

public class AdInterfaces {

    public interface AdLabelListener {
        /**
         * The height is given in pixels, as the parameter name states.
         */
        void adLabelHeightChanged(int labelHeightPx);
    }

    /**
     * What the ads ask of the app.
     */
    public interface AdManagerCallback {
        Activity getActivity();

        boolean isInDebugMode();

        void softResume();

        void softPause();

        void houseAdClicked();

        boolean useOffers();

        boolean canShowInterstitial();

        boolean positionInKeywords(String position, Set<String> interstitialKeywords);

        void setupBackground(boolean show);

        void removeOtherViews();

        void startDrawing();

        void stopDrawing();

        boolean wardrobeItemExists(String packageName);

        void interstitialWasNotShown();

        void interstitialWasClosed();

        int getExchangeRate(String itemId);

        void gotClipPoints(ClipProvider clipProvider, int points);

        void clipLoaded(String providerID);

        String getPreferencesName();

        String getAppName();

        void gotPoints(OfferProvider offerProvider, int points);

        boolean shouldStartAdsImmediately();

        String getUserAgent();

        void forceGridCheck();

        boolean isAppSoftPaused();

        W3iSessionManager getW3iSessionManager();

        AdManager getAdManager();

        void interstitialLoaded();

        Interstitial getInterstitial();

        SharedPreferences getPreferences();

        boolean ignoreInterstitialLoadInterval();

        void incMenuDisabled();

        void decMenuDisabled();

        void interstitialShown();

        boolean isRecording();

        /**
         * Takes a variable number of values after the event name, so callers may pass none.
         */
        void logEvent(String name, Object... values);

        void logFirebaseEvent(String event, Bundle params);

        void gotMiscPoints(String itemId, int amount);

        String getSharedPreferencesName();
    }

    /**
     * Declares no methods, so any class can implement it without adding code.
     */
    public interface UnityAdManagerCallback {
    }

    public interface FindContentIntercept {
    }

    public interface StartActivityIntercept {
    }

    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    public interface OnWindowFocusChangedListener {
    }
}
