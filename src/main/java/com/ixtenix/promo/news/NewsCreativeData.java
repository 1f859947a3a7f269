/*
 * Base creative fields: the advertised app's package id, and whether that app was installed when
 * the creative was parsed; PromoCreativeData adds the rest.
 */
package com.ixtenix.promo.news;

public class NewsCreativeData {

    private String advertisedAppId;
    private boolean advertisedAppInstalled;

    public String getAdvertisedAppId() {
        return advertisedAppId;
    }

    public void setAdvertisedAppId(String advertisedAppId) {
        this.advertisedAppId = advertisedAppId;
    }

    public boolean isAdvertisedAppInstalled() {
        return advertisedAppInstalled;
    }

    public void setAdvertisedAppInstalled(boolean advertisedAppInstalled) {
        this.advertisedAppInstalled = advertisedAppInstalled;
    }
}
