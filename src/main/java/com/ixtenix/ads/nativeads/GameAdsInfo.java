/*
 * Packs the provider and placement of a loaded ad into a JSON object for the game.
 */
package com.ixtenix.ads.nativeads;

import com.ixtenix.funnetworks.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the game needs to know about a loaded native ad: its provider and placement.
 */
public class GameAdsInfo {

    private static final String TAG = Logger.createTag(GameAdsInfo.class);

    private final String provider;
    private final String placement;

    public GameAdsInfo(String provider, String placement) {
        this.provider = provider;
        this.placement = placement;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // The keys are "provider" and "placement". A failed put is logged, and the object is
        // returned with whatever keys were already set.
        try {
            json.put("provider", provider);
            json.put("placement", placement);
        } catch (JSONException e) {
            Logger.error(TAG, "Cannot build the ad info", e);
        }
        return json;
    }
}
