/*
 * Turns each entry of a creatives array into a PromoCreativeData, in array order. The keys id and
 * bgU are required, and a missing one rejects that entry. ovU, vU, aU and aId are optional, and
 * aId is also checked against the installed packages. Each error goes to every registered callback
 * in registration order, and parsing then goes on with the next entry.
 */
package com.ixtenix.promo.news;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixtenix.promo.news.creative.PromoCreativeData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the creatives of a news from its "cs" array. A creative that fails to parse is reported
 * and left out; a button text that is not a string is reported and dropped.
 */
public class NewsCreativeDataParser {

    private final Context context;

    /**
     * Callbacks must be added before parsing. With none registered, errors are dropped silently.
     */
    private final List<OnCreativeDataParser> callbacks = new ArrayList<>();

    public NewsCreativeDataParser(Context context) {
        this.context = context;
    }

    public List<PromoCreativeData> parseCreativeData(JSONArray creativesJson) {
        List<PromoCreativeData> creatives = new ArrayList<>();

        for (int i = 0; i < creativesJson.length(); i++) {
            // optJSONObject gives null for an entry that is not an object. The entry is then
            // turned into a parse error, so the callback gets a null object with the exception.
            JSONObject creativeJson = creativesJson.optJSONObject(i);
            try {
                if (creativeJson == null) {
                    throw new JSONException("Creative is not an object: " + creativesJson.opt(i));
                }
                creatives.add(parseCreative(creativeJson));
            } catch (JSONException e) {
                for (OnCreativeDataParser callback : callbacks) {
                    callback.onCreativeParseError(creativeJson, e);
                }
            }
        }
        return creatives;
    }

    protected PromoCreativeData parseCreative(JSONObject json) throws JSONException {
        PromoCreativeData creative = new PromoCreativeData();
        // getString throws when the key is absent, so the whole creative is left out.
        creative.setId(json.getString("id"));
        creative.setBackgroundImageUrl(json.getString("bgU"));
        creative.setOverlayImageUrl(json.optString("ovU", null));
        creative.setVideoUrl(json.optString("vU", null));
        creative.setActionUrl(json.optString("aU", null));

        String advertisedAppId = json.optString("aId", null);
        creative.setAdvertisedAppId(advertisedAppId);
        // The installed check runs only here: an app installed later keeps this false until the
        // grid is parsed again.
        creative.setAdvertisedAppInstalled(advertisedAppId != null && isAppInstalled(advertisedAppId));

        Object buttonText = json.opt("bT");
        // A string is kept. A missing bT leaves the text null, so the dialog keeps its layout
        // text. Any other type, such as a number, is reported, but the creative is still kept.
        if (buttonText instanceof String) {
            creative.setButtonText((String) buttonText);
        } else if (buttonText != null) {
            for (OnCreativeDataParser callback : callbacks) {
                callback.onButtonTextParseError(json, new JSONException("Button text is not a string: " + buttonText));
            }
        }
        return creative;
    }

    private boolean isAppInstalled(String packageName) {
        try {
            // Flags 0 ask only for basic package info. A package that is not installed throws
            // NameNotFoundException.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Adding the same callback twice makes it receive every error twice.
     */
    public void addCreativeDataParserCallback(OnCreativeDataParser callback) {
        callbacks.add(callback);
    }
}
