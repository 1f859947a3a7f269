/*
 * Sets up the shared NewsManager for the "interstitial" type with key "iN". Its hooks tell the
 * engine nothing: readiness only goes to the debug log, and the pending and closed events do
 * nothing.
 */
package com.ixtenix.promo.news.interstitial;

import android.app.Activity;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.NewsGridDataProxy;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.OnNewsPluginController;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;

/**
 * News the game shows between its scenes; the engine is not told when it is ready.
 */
public class InterstitialNewsManager extends NewsManager {

    public InterstitialNewsManager(Activity activity, OnNewsPluginController controller, BigQueryTracker bigQueryTracker,
                                   NewsGridDataProxy gridDataProxy, PromoCreativeImageHandlerPool imageHandlerPool,
                                   String cacheDirPath) {
        // The last two arguments take the same places where ManualNewsManager passes "manual" and
        // "mN".
        super(activity, controller, bigQueryTracker, gridDataProxy, imageHandlerPool, cacheDirPath, "interstitial", "iN");
    }

    @Override
    protected void reportReady(boolean isReady) {
        // TAG comes from NewsManager.
        Logger.debug(TAG, "Interstitial news ready: %s", isReady);
    }

    @Override
    protected void reportPending(boolean isPending) {
    }

    @Override
    protected void onClosed() {
    }
}
