package com.ixtenix.gamewall.data;

import android.app.Activity;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamewall.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds ads from the ads service's array, with the offer keys: "aId", "id", "n", "icU", "cU",
 * "aU" and "imU". Entries that are not objects or have no app id are skipped.
 */
public class GWAdDataParser {

    private static final String TAG = "GWAdDataParser";

    public List<GWAdData> parseData(JSONArray adsArray, Activity activity) {
        List<GWAdData> ads = new ArrayList<>(adsArray.length());
        for (int i = 0; i < adsArray.length(); i++) {
            JSONObject adObject = adsArray.optJSONObject(i);
            // Non-objects and entries without an app id are skipped with their array index logged.
            // The result can be shorter than the array, and positions shift.
            if (adObject == null || adObject.optString("aId", "").isEmpty()) {
                Logger.debug(TAG, "Skipping ad %s", i);
                continue;
            }
            GWAdData ad = new GWAdData();
            ad.setAppId(adObject.optString("aId"));
            ad.setId(adObject.optString("id", ""));
            ad.setName(adObject.optString("n", ""));
            // Icon and impression URLs default to null, the other strings to "".
            ad.setIconUrl(adObject.optString("icU", null));
            ad.setClickUrl(adObject.optString("cU", ""));
            ad.setActionUrl(adObject.optString("aU", ""));
            ad.setImpUrl(adObject.optString("imU", null));
            ad.setBadgeType(GWBaseData.BadgeType.NONE);
            // Installed state is read once at parse time.
            ad.setInstalled(CommonUtils.isAppInstalled(activity, ad.getAppId()));
            ads.add(ad);
        }
        return ads;
    }
}
