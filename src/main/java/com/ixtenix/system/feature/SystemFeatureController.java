/*
 * Maps feature names to feature objects and routes name checks and vibration requests through that
 * map. The map is filled once in the constructor, and only VIBRATE is put into it. An unknown name
 * yields false and a warning rather than an exception.
 */
package com.ixtenix.system.feature;

import android.content.Context;
import android.support.annotation.StringDef;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.system.feature.vibrate.VibrateSystemFeature;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

public class SystemFeatureController {

    private static final String TAG = SystemFeatureController.class.getSimpleName();

    //SystemFeatures
    public static final String VIBRATE = "vibrate";

    /**
     * Lint uses this list to flag strings that are not listed here; a new feature needs its
     * constant added here and a matching put in the constructor.
     */
    @StringDef({
            VIBRATE,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface SystemFeatureName {
    }

    private HashMap<String, SystemFeature> systemFeatures;

    public SystemFeatureController(Context context) {
        this.systemFeatures = new HashMap<>();
        this.systemFeatures.put(VIBRATE, new VibrateSystemFeature(context));
    }

    public boolean hasSystemFeature(@SystemFeatureName String systemFeatureName) {
        // Checking the key first keeps get from returning null and failing on the hasFeature call.
        if (!systemFeatures.containsKey(systemFeatureName)) {
            Logger.warning(TAG, "Unknown system feature: '%s'", systemFeatureName);
            return false;
        }

        return systemFeatures.get(systemFeatureName).hasFeature();
    }

    public void vibrate(@VibrateSystemFeature.VibrationType int type) {
        // The entry under VIBRATE is cast to VibrateSystemFeature, so that key must stay bound to
        // that class.
        if (!systemFeatures.containsKey(VIBRATE)) {
            Logger.warning(TAG, "System '%s' is not supported", VIBRATE);
            return;
        }

        ((VibrateSystemFeature) systemFeatures.get(VIBRATE)).vibrate(type);
    }
}
