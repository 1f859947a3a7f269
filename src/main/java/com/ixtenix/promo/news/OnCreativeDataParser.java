/*
 * Receives creative parse errors; the object is null for entries that are not objects.
 */
package com.ixtenix.promo.news;

import org.json.JSONObject;

public interface OnCreativeDataParser {

    void onCreativeParseError(JSONObject parsedData, Exception e);

    void onButtonTextParseError(JSONObject parsedData, Exception e);
}
