/*
 * Builds the in-app item catalogue from the iap.cfg asset, a JSON array of objects, into a map
 * keyed by each object's "id" whose values hold price, name and the channel id fields. If the
 * asset cannot be read, the empty text fails to parse and the map comes back empty.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IAPSample {

    /**
     * Reads the whole asset as UTF-8; an IOException is printed and any other Throwable ignored,
     * and both return an empty string.
     */
    private static String loadIAPFromAssets(Context ctx) {
        String resultString = "";

        try {
            InputStream stream = ctx.getAssets().open("iap.cfg");

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();

            resultString = new String(buffer, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            // any other failure yields an empty config
        }

        return resultString;
    }

    public static Map<String, Map<String, String>> getPriceList(Activity activity) {
        Map<String, Map<String, String>> priceList = new HashMap<String, Map<String, String>>();
        try {
            String json = loadIAPFromAssets(activity);
            Log.e("kael", "IAPSample json form asstes: " + json);
            JSONArray jsonarr = new JSONArray(json);

            // Each object needs all ten fields; a missing one throws JSONException, which ends the
            // loop and keeps only the entries added before it. A repeated id overwrites the
            // earlier entry.
            for (int i = 0; i < jsonarr.length(); ++i) {
                Map<String, String> priceMap = new HashMap<String, String>();
                //获取各个字段数据
                String id = jsonarr.getJSONObject(i).getString("id");
                String price = jsonarr.getJSONObject(i).getString("price");
                String name = jsonarr.getJSONObject(i).getString("name");
                String miId = jsonarr.getJSONObject(i).getString("miId");
                String bdId = jsonarr.getJSONObject(i).getString("bdId");
                String lenovoId = jsonarr.getJSONObject(i).getString("lenovoId");
                String smsId = jsonarr.getJSONObject(i).getString("sms_id");
                String miguId = jsonarr.getJSONObject(i).getString("migu_id");
                String unipayId = jsonarr.getJSONObject(i).getString("unipay_id");
                String egameId = jsonarr.getJSONObject(i).getString("egame_id");

                priceMap.put("price", price);
                priceMap.put("name", name);
                priceMap.put("miId", miId);
                priceMap.put("bdId", bdId);
                priceMap.put("lenovoId", lenovoId);
                priceMap.put("sms_id", smsId);
                priceMap.put("migu_id", miguId);
                priceMap.put("unipay_id", unipayId);
                priceMap.put("egame_id", egameId);
                // mm_id is optional and is copied only when the object's serialized text contains
                // that key name.
                if (jsonarr.getJSONObject(i).toString().contains("mm_id")) {
                    // mm_id is optional
                    String mmId = jsonarr.getJSONObject(i).getString("mm_id");
                    priceMap.put("mm_id", mmId);
                }
                priceList.put(id, priceMap);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("kael", "IAPSample Exception in getPriceList: " + e);
        }

        Log.e("kael", "IAPSample the priceList map: " + priceList.toString());
        return priceList;
    }
}
