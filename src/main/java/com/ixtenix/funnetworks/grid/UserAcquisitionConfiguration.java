/*
 * Reads the user acquisition section from the grid response stored under "jsonResponse" by
 * deserializing it into the nested GridJSON wrapper and returning its "uAC" object. A missing
 * grid, a missing section or an IOException while reading each yield a fresh empty instance, so
 * getInstance does not return null, though getAppsFlyerConsents still can.
 */
package com.ixtenix.funnetworks.grid;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The user acquisition section ("uAC") of the stored grid; without a grid it holds no AppsFlyer
 * consents (null).
 */
public class UserAcquisitionConfiguration implements NonObfuscatable {
    private static final String TAG = UserAcquisitionConfiguration.class.getSimpleName();

    @JsonProperty("aFCs")
    private String[] appsFlyerConsents;

    public static UserAcquisitionConfiguration getInstance(Context context) {
        try {
            GridJSON gridJSON = Util.JSONToObj(context, "jsonResponse", GridJSON.class);
            if (gridJSON != null && gridJSON.userAcquisition != null) {
                return gridJSON.userAcquisition;
            }
        } catch (IOException e) {
            Logger.warning(TAG, "Unable to read user acquisition configuration from grid", e);
        }
        // Fallback for each failure path; its consents array stays null.
        return new UserAcquisitionConfiguration();
    }

    public String[] getAppsFlyerConsents() {
        return appsFlyerConsents;
    }

    protected static class GridJSON implements NonObfuscatable {
        @JsonProperty("uAC")
        public UserAcquisitionConfiguration userAcquisition = null;
    }
}
