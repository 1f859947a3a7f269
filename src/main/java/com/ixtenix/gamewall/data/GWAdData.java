package com.ixtenix.gamewall.data;

/**
 * An ad from the ads service, shown and clicked like an offer but reported through the ad
 * interface.
 */
public class GWAdData extends GWOfferData {

    public GWAdData() {
        // setType is protected, so each subclass fixes its type here.
        setType(ItemType.AD);
    }
}
