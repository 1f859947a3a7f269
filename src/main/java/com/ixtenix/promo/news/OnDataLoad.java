/*
 * Receives each loaded grid with its time and whether it is newer.
 */
package com.ixtenix.promo.news;

import org.json.JSONObject;

import java.util.Date;

public interface OnDataLoad {

    void onDataLoad(JSONObject data, Date dataTime, boolean isFreshData);
}
