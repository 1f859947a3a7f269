/*
 * Value object for a reward granted for an app. It holds points, a currency amount, names and
 * descriptions with localised variants, and icon URLs by size, and toJson serialises it. The short
 * constructor delegates to the full one with every localisation and icon map set to null. The full
 * constructor stamps pendingId with the current time and starts the video, hidden and max-filter
 * flags as false.
 */
package com.ixtenix.gamewall.data;

import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GWReward {
    /**
     * Set from System.currentTimeMillis() at construction, so two rewards built in the same
     * millisecond share the same value.
     */
    private long pendingId;
    private int virtualCurrencyAmount;
    private int bee7Points;
    private String appId;
    private String name;
    private Map<String, String> l10nNames;
    private String shortName;
    private Map<String, String> l10nShortNames;
    private String description;
    private Map<String, String> l10nDescriptions;
    private Map<String, URL> sizeIconUrls;
    private String cachedIconUrl;
    private String vcName;
    private Map<String, String> l10nVcNames;
    private Map<String, URL> sizeVcIconUrls;
    private String cachedVcIconUrl;
    private boolean videoReward;
    private boolean hidden;
    private boolean isCapped;
    private long campaignId;
    private boolean filterByMax;


    public GWReward(int bee7Points, int virtualCurrencyAmount, String appId, String name,
                    String shortName, String description, boolean isCapped, long campaignId,
                    String vcName
    ) {
        // Passes null for the localised names, short names, descriptions and currency names and
        // for both icon maps, so toJson leaves all of those keys out.
        this(bee7Points, virtualCurrencyAmount, appId, name, null, shortName,
                null, description, null, null, vcName,
                null, null, isCapped, campaignId);
    }

    public GWReward(int bee7Points, int virtualCurrencyAmount, String appId, String name,
                    Map<String, String> l10nNames, String shortName,
                    Map<String, String> l10nShortNames, String description,
                    Map<String, String> l10nDescriptions,
                    Map<String, URL> sizeIconUrls, String vcName,
                    Map<String, String> l10nVcNames,
                    Map<String, URL> sizeVcIconUrls,
                    boolean isCapped, long campaignId) {
        this.bee7Points = bee7Points;
        this.virtualCurrencyAmount = virtualCurrencyAmount;
        this.appId = appId;
        this.name = name;
        this.l10nNames = l10nNames;

        this.shortName = shortName;
        this.l10nShortNames = l10nShortNames;

        this.description = description;
        this.l10nDescriptions = l10nDescriptions;

        this.sizeIconUrls = sizeIconUrls;

        this.vcName = vcName;
        this.l10nVcNames = l10nVcNames;

        this.sizeVcIconUrls = sizeVcIconUrls;

        this.isCapped = isCapped;
        this.campaignId = campaignId;

        this.videoReward = false;
        this.hidden = false;
        this.pendingId = System.currentTimeMillis();
        this.filterByMax = false;
    }

    /**
     * Scalar fields are written directly, and each map only when it is non-null and non-empty,
     * wrapped in a new JSONObject. Some output keys differ from the field names: vcName is written
     * as "virtualCurrencyName" and l10nVcNames as "l10nVirtualCurrencyNames". isCapped, campaignId
     * and filterByMax are not written.
     */
    public JSONObject toJson() {
        JSONObject rewardJson = new JSONObject();
        try {
            rewardJson.put("bee7Points", getBee7Points());
            rewardJson.put("virtualCurrencyAmount", getVirtualCurrencyAmount());
            rewardJson.put("appId", getAppId());
            // With org.json, putting a null value removes the key. A null name, short name,
            // description, currency name or cached URL is therefore absent from the output rather
            // than written as null.
            rewardJson.put("name", name);
            if (l10nNames != null && !l10nNames.isEmpty()) {
                rewardJson.put("l10nNames", new JSONObject(l10nNames));
            }
            rewardJson.put("shortName", shortName);
            if (l10nShortNames != null && !l10nShortNames.isEmpty()) {
                rewardJson.put("l10nShortNames", new JSONObject(l10nShortNames));
            }
            rewardJson.put("description", description);
            if (l10nDescriptions != null && !l10nDescriptions.isEmpty()) {
                rewardJson.put("l10nDescriptions", new JSONObject(l10nDescriptions));
            }
            if (sizeIconUrls != null && !sizeIconUrls.isEmpty()) {
                rewardJson.put("sizeIconUrls", new JSONObject(sizeIconUrls));
            }
            rewardJson.put("virtualCurrencyName", vcName);
            if (l10nVcNames != null && !l10nVcNames.isEmpty()) {
                rewardJson.put("l10nVirtualCurrencyNames", new JSONObject(l10nVcNames));
            }
            if (sizeVcIconUrls != null && !sizeVcIconUrls.isEmpty()) {
                rewardJson.put("sizeVirtualCurrencyIconUrls", new JSONObject(sizeVcIconUrls));
            }
            rewardJson.put("videoReward", videoReward);
            rewardJson.put("hidden", hidden);
            rewardJson.put("pendingId", pendingId);
            rewardJson.put("cachedIconUrl", cachedIconUrl);
            rewardJson.put("cachedVcIconUrl", cachedVcIconUrl);
        } catch (JSONException e) {
            // Every key here is a non-null literal and no double is put, so put is not expected to
            // throw. The checked exception is turned into an error instead of being declared on
            // the method.
            throw new InternalError("Got impossible JSONException");
        }
        return rewardJson;
    }


    public int getVirtualCurrencyAmount() {
        return virtualCurrencyAmount;
    }

    public void setVirtualCurrencyAmount(int virtualCurrencyAmount) {
        this.virtualCurrencyAmount = virtualCurrencyAmount;
    }

    public int getBee7Points() {
        return bee7Points;
    }

    public void setBee7Points(int bee7Points) {
        this.bee7Points = bee7Points;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
