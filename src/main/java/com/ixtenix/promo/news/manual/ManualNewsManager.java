/*
 * Runs the manual news type. Opening is filtered by the placement list in the news JSON. Readiness
 * reaches the controller in two calls: the button update with the first prepared creative's
 * background image and the "bE" effect, and a ready call with the placements joined by commas.
 * When the news stops being ready, the button update is sent with nulls, which clears the button.
 */
package com.ixtenix.promo.news.manual;

import android.app.Activity;
import android.net.Uri;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsGridDataProxy;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.OnNewsPluginController;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.springframework.util.StringUtils;

/**
 * News the player opens with the news button, anywhere or on the placements the data list ("pl").
 * The button shows the first prepared creative's image with the data's effect ("bE").
 */
public class ManualNewsManager extends NewsManager {

    public ManualNewsManager(Activity activity, OnNewsPluginController controller, BigQueryTracker bigQueryTracker,
                             NewsGridDataProxy gridDataProxy, PromoCreativeImageHandlerPool imageHandlerPool,
                             String cacheDirPath) {
        super(activity, controller, bigQueryTracker, gridDataProxy, imageHandlerPool, cacheDirPath, "manual", "mN");
    }

    /**
     * The filter applies only when the news is ready. With "pl" ["main","shop"], "menu" is skipped
     * with reason "placement" and "shop" is opened. When the news is not ready, open is called
     * whatever the placement.
     */
    public void openOnPlacement(String placement) {
        // If "pl" is missing or empty, the list is empty, so once ready every placement is
        // skipped.
        if (isReady() && !getPlacements().contains(placement)) {
            skip(new NewsContext("manual", placement), "placement", false);
            return;
        }
        open(placement);
    }

    /**
     * Built again from newsJson on every call. optString turns a non-string entry into its text
     * form, and a missing array gives an empty list.
     */
    private List<String> getPlacements() {
        List<String> placements = new ArrayList<>();
        JSONArray placementsJson = newsJson.optJSONArray("pl");
        for (int i = 0; placementsJson != null && i < placementsJson.length(); i++) {
            placements.add(placementsJson.optString(i));
        }
        return placements;
    }

    @Override
    protected void reportReady(boolean isReady) {
        // findDoneHandler is asked only when ready, and may still return null, which the next line
        // checks.
        NewsCreativeHandler handler = isReady ? findDoneHandler() : null;
        // A file URI for the background image's cache file, which is the path
        // PromoCreativeImageHandler built from the image URL.
        String image = handler != null ? Uri.fromFile(handler.getBackgroundImageHandler().getFile()).toString() : null;
        controller.onManualNewsBtnUpdate(image, isReady ? newsJson.optString("bE", null) : null);
        if (isReady) {
            // Placements ["main","shop"] become "main,shop", and an empty list becomes "".
            controller.onManualNewsReady(StringUtils.collectionToDelimitedString(getPlacements(), ","));
        }
    }

    @Override
    protected void reportPending(boolean isPending) {
    }

    @Override
    protected void onClosed() {
    }
}
