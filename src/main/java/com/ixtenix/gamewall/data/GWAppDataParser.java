/*
 * Turns the "a" array of a game wall config object into GWAppData entries and keeps only the apps
 * installed on the device. Each entry's icon URL is prefetched into Picasso's cache before the
 * install check, so icons of apps that are then skipped are fetched as well. A JSONException
 * anywhere aborts the whole parse and yields null rather than a partial list.
 */
package com.ixtenix.gamewall.data;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamewall.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GWAppDataParser {

	private static final String TAG = "GWAppDataParser";

	/**
	 * Replaced on every parseData call; it holds the list that call returns.
	 */
	private ArrayList<GWAppData> apps;

	public ArrayList<GWAppData> parseData(JSONObject source, Context context) {
		try {
			JSONArray jsonArray = CommonUtils.getJSONArrayFromObject(source, "a");

			apps = new ArrayList<>(jsonArray.length());

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);

				if (jsonObject == null) {
					continue;
				}

				GWAppData item = new GWAppData();
				String appId = jsonObject.optString("aId", "");
				String name = jsonObject.optString("n", "");
				boolean autoConnect = jsonObject.optBoolean("aC", true);
				String iconUrl = jsonObject.optString("icU", CommonUtils.getIconUrl(appId));
				// An absent "bT" maps to NONE, and so does a value that names no constant (e.g. a
				// newer server's badge).
				GWBaseData.BadgeType badgeType;
				try {
					badgeType = GWBaseData.BadgeType.valueOf(jsonObject.optString("bT", "none").toUpperCase());
				} catch (IllegalArgumentException e) {
					badgeType = GWBaseData.BadgeType.NONE;
				}

				Picasso.with(context).load(iconUrl).fetch();

				// Apps that are not installed are dropped here, after the prefetch, so the
				// returned list never holds an uninstalled app.
				if (!CommonUtils.isAppInstalled(context, appId)) {
					continue;
				}

				item.setAppId(appId);
				item.setName(name);
				item.setIconUrl(iconUrl);
				item.setAutoConnect(autoConnect);
				item.setBadgeType(badgeType);

				apps.add(item);
			}

			return apps;

		} catch (JSONException ex) {
			Logger.debug(TAG, "Failed to parse", ex);
			return null;
		}
	}
}
