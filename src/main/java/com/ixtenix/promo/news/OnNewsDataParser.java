/*
 * Receives news-level parse errors together with the JSON that failed.
 */
package com.ixtenix.promo.news;

import org.json.JSONObject;

public interface OnNewsDataParser {

    void onNewsParseError(JSONObject parsedData, Exception e);
}
