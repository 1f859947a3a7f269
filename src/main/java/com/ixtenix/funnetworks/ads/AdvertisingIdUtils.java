package com.ixtenix.funnetworks.ads;

import android.content.Context;

import java.io.IOException;

/**
 * The advertising id comes from Google Play services, which this (China store) build does not
 * have: services are reported missing, no id can be read and no limit on ad tracking is known.
 */
public class AdvertisingIdUtils {

    /**
     * Same number as the Play services "service missing" result code.
     */
    private static final int SERVICE_MISSING = 1;

    public static int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }

    public static AdvertisingIdInfo getAdvertisingIdInfo() throws IOException {
        // Always thrown here, so callers must take the failing path.
        throw new IOException("Google Play services not available");
    }

    public static boolean isLimitAdTrackingEnabled() {
        return false;
    }
}
