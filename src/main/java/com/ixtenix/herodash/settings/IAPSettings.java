/*
 * Builds a static price table for the in-app products. The constructor fills one small map per
 * product with a display "name" and a "price" string. put() then files each map in priceList under
 * its product id. All the maps are static, so every instance shares one table. Each new instance
 * writes the same values again, which leaves the table unchanged.
 */
package com.ixtenix.herodash.settings;

import java.util.HashMap;
import java.util.Map;

public class IAPSettings extends CommonAppSettings {

    @Override
    public boolean showGpidOnLoadingScreen() {
        return true;
    }

    /**
     * Keyed by product id. Each value holds the "name" and "price" entries of one product.
     */
    protected static final Map<String, Map<String, String>> priceList = new HashMap<String, Map<String, String>>();

    protected static Map<String, String> spoonful = new HashMap<String, String>();

    protected static Map<String, String> upsell = new HashMap<String, String>();

    protected static Map<String, String> handful = new HashMap<String, String>();

    protected static Map<String, String> special = new HashMap<String, String>();

    protected static Map<String, String> mouthful = new HashMap<String, String>();

    protected static Map<String, String> bag = new HashMap<String, String>();

    protected static Map<String, String> first = new HashMap<String, String>();

    protected static Map<String, String> low_10 = new HashMap<String, String>();

    public IAPSettings() {
        // Name and price are both stored as strings.
        spoonful.put("name", "10代币");
        spoonful.put("price", "6");

        upsell.put("name", "60代币");
        upsell.put("price", "18");

        handful.put("name", "95代币");
        handful.put("price", "28");

        special.put("name", "245代币");
        special.put("price", "68");

        mouthful.put("name", "470代币");
        mouthful.put("price", "128");

        first.put("name", "首充礼包");
        first.put("price", "6");

        low_10.put("name", "超级汤姆猫");
        low_10.put("price", "28");
        // priceList stores the map objects themselves, so the entries above are visible through it
        // whichever comes first.
        put();
    }

    protected static void put() {
        // The five token packs take ids pack_1 to pack_5 in order of growing price.
        priceList.put("com.ixtenix.herodash.tokens.pack_1", spoonful);
        priceList.put("com.ixtenix.herodash.tokens.pack_2", upsell);
        priceList.put("com.ixtenix.herodash.tokens.pack_3", handful);
        priceList.put("com.ixtenix.herodash.tokens.pack_4", special);
        priceList.put("com.ixtenix.herodash.tokens.pack_5", mouthful);

        // The first-purchase bundle and one extra bundle use their own id prefix, outside the
        // token pack range.
        priceList.put("com.ixtenix.herodash.pack.firstbuy", first);
        priceList.put("com.ixtenix.herodash.pack.greentom", low_10);
    }

}
