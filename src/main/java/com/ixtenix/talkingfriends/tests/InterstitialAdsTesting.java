/*
 * Logs each loaded interstitial under its tag. The constructor keeps neither argument, so the
 * reports carry no detail of the interstitial.
 */
package com.ixtenix.talkingfriends.tests;

import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.Interstitial;

/**
 * Reports loaded interstitials on test builds.
 */
public class InterstitialAdsTesting {

    private static final String TAG = "InterstitialAdsTesting";

    public InterstitialAdsTesting(EngineHelper main, Interstitial interstitial) {
    }

    public void onInterstitialLoaded() {
        Logger.debug(TAG, "Interstitial loaded");
    }
}
