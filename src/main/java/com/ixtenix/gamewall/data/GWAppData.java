package com.ixtenix.gamewall.data;

/**
 * An app of the promo list that is installed on the device.
 */
public class GWAppData extends GWBaseData {

    private boolean autoConnect;

    public GWAppData() {
        setType(ItemType.APP);
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    @Override
    public void copyItem(GWBaseData baseData) {
        super.copyItem(baseData);
        // autoConnect is copied only from another app item. From other types the current value is
        // kept.
        if (baseData instanceof GWAppData) {
            this.autoConnect = ((GWAppData) baseData).autoConnect;
        }
    }
}
