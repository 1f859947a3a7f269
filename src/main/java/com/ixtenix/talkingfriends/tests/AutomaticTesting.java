package com.ixtenix.talkingfriends.tests;

import com.ixtenix.funnetworks.util.Logger;

/**
 * Automatic testing's choice of legacy ad providers. The legacy ads have no providers in this
 * build, so the choice is only logged.
 */
public class AutomaticTesting {

    private static final String TAG = "AutomaticTesting";

    /**
     * Only logs; the choice is stored nowhere, so later ads are unaffected.
     */
    public static void setSelectedBannerProvider(String provider) {
        Logger.debug(TAG, "Banner provider: %s", provider);
    }

    public static void setSelectedInterstitialProvider(String provider) {
        Logger.debug(TAG, "Interstitial provider: %s", provider);
    }
}
