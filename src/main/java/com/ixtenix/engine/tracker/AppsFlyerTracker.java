/*
 * Starts AppsFlyer attribution tracking for an activity, applying age-gate and consent results.
 * startTracking decides whether tracking is allowed from the age gate, passes that as the
 * "san_gate" extra, then initializes the library, starts tracking, sends an open event and marks
 * the first run done in shared preferences. The device-tracking flag is taken from ConsentTool,
 * both when install conversion data loads and whenever setDeviceTracking is called.
 */
package com.ixtenix.engine.tracker;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.agegate.AdapterSkipReason;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerTracker implements TrackerManager {

    private static final String TAG = AppsFlyerTracker.class.getName();
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private final Activity activity;
    private static final String SHARED_PREF_NAME = "AppsFlyerPref";
    private static final String IS_FIRST_KEY = "isFirst";

    public AppsFlyerTracker(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void startTracking() {
        Logger.debug(TAG, "startTracking()");

        // Only logged; the decision below uses the skip reason instead.
        boolean ageGatePassed = AgeGateInfo.getStoredAgeGatePassed(activity);
        AdapterSkipReason reason = AgeGateInfo.canTrackAppsFlyer("", activity.getApplicationContext());
        // A consent failure still counts as allowed here; any other reason than PASSED or
        // CONSENT_FAILED marks the user as gated.
        boolean allowedToTrack = reason == AdapterSkipReason.PASSED || reason == AdapterSkipReason.CONSENT_FAILED;

        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                // Consent is read again when conversion data arrives, so the flag reflects the
                // latest choice rather than the one at start.
                boolean trackDevice = ConsentTool.getInstance(activity.getApplicationContext()).getDeviceTracking();
                Logger.debug(TAG, "onInstallConversionDataLoaded: setDeviceTrackingDisabled = %s", !trackDevice);
                AppsFlyerLib.getInstance().setDeviceTrackingDisabled(!trackDevice);
            }

            public void onInstallConversionFailure(String errorMessage) {
                Logger.debug(TAG, "onInstallConversionFailure: %s", errorMessage);
            }

            public void onAppOpenAttribution(Map<String, String> conversionData) {
                Logger.debug(TAG, "onAppOpenAttribution");
            }

            public void onAttributionFailure(String errorMessage) {
                Logger.debug(TAG, "onAttributionFailure: %s", errorMessage);
            }
        };

        HashMap<String, Object> additionalData = new HashMap<>();
        // Stored as a string: "true" when tracking is not allowed, "false" when it is.
        additionalData.put("san_gate", Boolean.toString(!allowedToTrack));
        Logger.debug(TAG, "ageGatePassed: %s (san_gate: %s), reason: %s", ageGatePassed, !allowedToTrack, reason.name());

        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, activity.getApplicationContext());
        // The additional data is set after init and before startTracking.
        AppsFlyerLib.getInstance().setAdditionalData(additionalData);
        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
        AppsFlyerLib.getInstance().trackEvent(activity, null, null);
        AppsFlyerLib.getInstance().setDebugLog(AppConfig.getO7BuildType() <= AppConfig.PROD);

        // Mode 0 is MODE_PRIVATE; the flag records that tracking has started at least once.
        activity.getSharedPreferences(SHARED_PREF_NAME, 0).edit().putBoolean(IS_FIRST_KEY, false).apply();
    }

    public void stopTracking() {

    }

    /**
     * Call after the user changes consent to apply the new device-tracking choice right away.
     */
    public void setDeviceTracking() {
        boolean trackDevice = ConsentTool.getInstance(activity.getApplicationContext()).getDeviceTracking();
        Logger.debug(TAG, "Calling setDeviceTrackingDisabled with:%s", !trackDevice);
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(!trackDevice);
    }
}
