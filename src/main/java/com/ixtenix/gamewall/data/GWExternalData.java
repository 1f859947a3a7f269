package com.ixtenix.gamewall.data;

/**
 * The native ad shown in a video unit; the description names its provider.
 */
public class GWExternalData extends GWBaseData {

    private String description;

    public GWExternalData() {
        // Set at construction, so every instance reports itself as a native ad.
        setType(ItemType.NATIVE_AD);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
