/*
 * Turns the grid JSON into a GWConfiguration, always starting from the constructor defaults and
 * overwriting them only when the object has pc and, inside it, gWC. The layout is delegated to
 * LayoutConfigurationParser, which is handed the pc object and reads gWC itself. A null grid or a
 * missing node returns the defaults. A debug line is logged for a null grid or a missing gWC node,
 * but not for a missing pc node.
 */
package com.ixtenix.gamewall.configuration;

import com.ixtenix.funnetworks.util.Logger;

import org.json.JSONObject;

public class GWConfigurationParser {
    private static final String TAG = GWConfigurationParser.class.getSimpleName();

    /**
     * pc is the outer node and gWC the nested node holding every other key below. Values are read
     * with opt methods, so an absent or unconvertible value falls back to the default given at
     * each call.
     */
    private static final String KEY_PC = "pc";
    private static final String KEY_PC_GWC = "gWC";

    private static final String KEY_PC_GWC_CATEGORY_MAXP = "cMPs";
    private static final String KEY_PC_GWC_VIDEO_LOCK_TOP = "vLTP";
    private static final String KEY_PC_GWC_VIDEO_AUTOP = "vA";
    private static final String KEY_PC_GWC_VIDEO_AD_LABEL = "vAAL";
    private static final String KEY_PC_GWC_VIDEO_CP_LABEL = "vCPAL";
    private static final String KEY_PC_GWC_VIDEO_NEXT_BTN = "vNB";
    private static final String KEY_PC_GWC_SHOW_APPS = "sAs";
    private static final String KEY_PC_GWC_SHOW_MORE = "sMB";
    private static final String KEY_PC_GWC_SHOW_CURRENCY = "sC";
    private static final String KEY_PC_GWC_GW_ENABLED = "gWE";
    private static final String KEY_PC_GWC_IMPSURL = "imsU";

    private static final String KEY_PC_GWC_BCP_SESSION = "oCPS";
    private static final String KEY_PC_GWC_BVIDEO_SESSSION = "oVUS";
    private static final String KEY_PC_GWC_SHOW_CP_AD_LABEL = "iAL";

    private static final String KEY_PC_GWC_RW_ENABLED = "rE";
    private static final String KEY_PC_GWC_RW_AMOUNT = "rA";
    private static final String KEY_PC_GWC_RW_INTERVAL = "rIH";

    private static final String KEY_PC_GWC_FULL_WIDTH_VIDEO = "vFW";
    private static final String KEY_PC_GWC_OLD_ICONS_LAYOUT = "nBI";

    private static final String KEY_PC_GWC_SHOW_AD_BANNER = "sAb";

    private JSONObject grid;

    /**
     * reportServing passes straight through to LayoutConfigurationParser, where it decides whether
     * each parsed unit goes to EventHelper.onServing. The result is never null.
     */
    public GWConfiguration parseData(JSONObject gridObject, boolean reportServing) {
        GWConfiguration gridConfig = new GWConfiguration();

        if (gridObject != null) {
            if (gridObject.optJSONObject(KEY_PC) != null) {
                JSONObject pcObject = gridObject.optJSONObject(KEY_PC);

                if (pcObject.optJSONObject(KEY_PC_GWC) != null) {
                    JSONObject gwcObject = pcObject.optJSONObject(KEY_PC_GWC);

                    // Runs only when gWC exists. Otherwise the layout keeps the three default icon
                    // units from the GWConfiguration constructor.
                    gridConfig.setLayoutConfiguration(new LayoutConfigurationParser().parseData(pcObject, reportServing));

                    gridConfig.setCategoryMaxPositions(gwcObject.optInt(KEY_PC_GWC_CATEGORY_MAXP, 3));

                    gridConfig.setVideoLockTop(gwcObject.optBoolean(KEY_PC_GWC_VIDEO_LOCK_TOP, false));
                    gridConfig.setVideoAutoPlay(gwcObject.optBoolean(KEY_PC_GWC_VIDEO_AUTOP, false));
                    gridConfig.setVideoNextButton(gwcObject.optBoolean(KEY_PC_GWC_VIDEO_NEXT_BTN, false));
                    gridConfig.setVideoCpAddLabel(gwcObject.optBoolean(KEY_PC_GWC_VIDEO_CP_LABEL, true));
                    gridConfig.setVideoAdAddLabel(gwcObject.optBoolean(KEY_PC_GWC_VIDEO_AD_LABEL, true));
                    gridConfig.setShowApps(gwcObject.optBoolean(KEY_PC_GWC_SHOW_APPS, true));
                    gridConfig.setShowMoreButton(gwcObject.optBoolean(KEY_PC_GWC_SHOW_MORE, true));
                    gridConfig.setShowCurrency(gwcObject.optBoolean(KEY_PC_GWC_SHOW_CURRENCY, false));
                    gridConfig.setGwEnabled(gwcObject.optBoolean(KEY_PC_GWC_GW_ENABLED, false));

                    // The fallback is null rather than an empty string, which matches the
                    // constructor default.
                    gridConfig.setImpsUrl(gwcObject.optString(KEY_PC_GWC_IMPSURL, null));

                    gridConfig.setBoardingIconsSession(gwcObject.optInt(KEY_PC_GWC_BCP_SESSION, 0));
                    gridConfig.setBoardingVideoUnitSession(gwcObject.optInt(KEY_PC_GWC_BVIDEO_SESSSION, 0));
                    gridConfig.setShowCpIconAdLabel(gwcObject.optBoolean(KEY_PC_GWC_SHOW_CP_AD_LABEL, false));

                    gridConfig.setRewardEnabled(gwcObject.optBoolean(KEY_PC_GWC_RW_ENABLED, false));
                    // The fallback of 200 differs from the constructor's 0. The amount is
                    // therefore 200 when gWC exists without rA, but 0 when gWC is absent.
                    gridConfig.setRewardAmount(gwcObject.optInt(KEY_PC_GWC_RW_AMOUNT, 200));
                    // interval comes in hours and is stored in seconds
                    int interval = gwcObject.optInt(KEY_PC_GWC_RW_INTERVAL, 8);
                    // A payload value of 2 is stored as 7200, and the fallback of 8 as 28800. The
                    // product is an int, so it is exact only up to 596523 hours.
                    gridConfig.setRewardInterval(interval * 60 * 60);

                    gridConfig.setFullWidthVideo(gwcObject.optBoolean(KEY_PC_GWC_FULL_WIDTH_VIDEO, false));
                    gridConfig.setNoBackgroundIcons(gwcObject.optBoolean(KEY_PC_GWC_OLD_ICONS_LAYOUT, false));
                    gridConfig.setShowAdBanner(gwcObject.optBoolean(KEY_PC_GWC_SHOW_AD_BANNER, false));

                } else {
                    // Reached when pc exists but has no gWC object, so every setting, including
                    // the layout, keeps its constructor default.
                    Logger.debug(TAG, "Grid is missing gwc node");
                }
            }

        } else {
            Logger.debug(TAG, "Grid at configuration is null");
        }

        return gridConfig;
    }

}
