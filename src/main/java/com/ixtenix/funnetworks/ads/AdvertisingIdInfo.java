/*
 * Immutable pair of an advertising id and a limit-ad-tracking flag, both set only in the
 * constructor and read through getters.
 */
package com.ixtenix.funnetworks.ads;

public class AdvertisingIdInfo {

    private final String id;
    private final boolean limitAdTrackingEnabled;

    public AdvertisingIdInfo(String id, boolean limitAdTrackingEnabled) {
        this.id = id;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getId() {
        return id;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }
}
