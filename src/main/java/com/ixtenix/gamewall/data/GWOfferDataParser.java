/*
 * Turns the "o" array of a game wall config object into GWOfferData entries. Unlike the app parser
 * it keeps every offer and only marks those whose app is already installed. It prefetches each
 * icon into Picasso's cache. A JSONException anywhere aborts the whole parse and yields null.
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

public class GWOfferDataParser {

	private static final String TAG = "GWOfferDataParser";

	/**
	 * Overwritten by every parseData call.
	 */
	private ArrayList<GWOfferData> offers;

	public ArrayList<GWOfferData> parseData(JSONObject source, Context context) {
		try {
			JSONArray jsonArray = CommonUtils.getJSONArrayFromObject(source, "o");

			// Sized to the array length; entries that are skipped leave the list shorter.
			offers = new ArrayList<>(jsonArray.length());

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);

				if (jsonObject == null) {
					continue;
				}

				GWOfferData item = new GWOfferData();
				String appId = jsonObject.optString("aId", "");
				String id = jsonObject.optString("id", "");
				String actionUrl = jsonObject.optString("aU", "");
				String clickUrl = jsonObject.optString("cU", "");
				// The impression URL, signature and payload default to null, not an empty string,
				// when their keys are absent.
				String impUrl = jsonObject.optString("imU", null);
				String iconUrl = jsonObject.optString("icU", CommonUtils.getIconUrl(appId));
				String videoUrl = jsonObject.optString("vU", "");
				String creativeUrl = jsonObject.optString("vcU", "");
				String videoReward = jsonObject.optString("vR", "");
				String name = jsonObject.optString("n", "");
				int videoCap = jsonObject.optInt("vC", 2);
				String signature = jsonObject.optString("s", null);
				String payload = jsonObject.optString("cP", null);
				// An unknown "bT" value maps to NONE, as in the app parser.
				GWBaseData.BadgeType badgeType;
				try {
					badgeType = GWBaseData.BadgeType.valueOf(jsonObject.optString("bT", "none").toUpperCase());
				} catch (IllegalArgumentException e) {
					badgeType = GWBaseData.BadgeType.NONE;
				}

				Picasso.with(context).load(iconUrl).fetch();

				// This only ever sets the flag to true. An offer that is not installed keeps
				// whatever GWOfferData starts with, and GWData.checkItemsState later sets the flag
				// both ways.
				if (CommonUtils.isAppInstalled(context, appId)) {
					item.setInstalled(true);
				}

				item.setAppId(appId);
				item.setId(id);
				item.setActionUrl(actionUrl);
				item.setClickUrl(clickUrl);
				item.setImpUrl(impUrl);
				item.setIconUrl(iconUrl);
				item.setVideoUrl(videoUrl);
				item.setCreativeUrl(creativeUrl);
				item.setVideoReward(videoReward);
				item.setName(name);
				item.setVideoCap(videoCap);
				item.setSignature(signature);
				item.setPayload(payload);
				item.setBadgeType(badgeType);

				offers.add(item);
			}

			return offers;

		} catch (JSONException ex) {
			Logger.debug(TAG, "Failed to parse", ex);
			return null;
		}
	}
}
