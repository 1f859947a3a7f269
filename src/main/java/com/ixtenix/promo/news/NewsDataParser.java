/*
 * Turns a promo news JSON payload into a NewsData. The public parseData first parses the "cs"
 * creatives with the injected NewsCreativeDataParser. It then gets an instance from the subclass's
 * createNewsData and fills it from short keys with defaults. validateData then requires at least
 * one creative. A failure in filling or validating is sent to every registered OnNewsDataParser
 * and returns null. A failure while parsing creatives or creating the instance happens outside the
 * try, so it reaches the caller instead. The callback list is guarded by its own lock.
 */
package com.ixtenix.promo.news;

import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.promo.news.creative.PromoCreativeData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NewsDataParser {

	/**
	 * Used when "pS" is missing or not recognised, and can be replaced with
	 * setDefaultPrecacheStrategy.
	 */
	private NewsPrecacheStrategy defaultPrecacheStrategy = NewsPrecacheStrategy.FIRST_THEN_ALL;

	/**
	 * Must be set before parseData is called, or parsing the creatives fails outside the error
	 * reporting.
	 */
	private NewsCreativeDataParser creativeDataParser;

	/**
	 * Every read and write takes this list's own monitor.
	 */
	private final List<OnNewsDataParser> callbacks = new ArrayList<OnNewsDataParser>();

	public NewsData parseData(JSONObject jsonData) {
		// Creatives are parsed before the try block, so their errors are not sent to the
		// callbacks.
		JSONArray creativesJson = RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonData, "cs");
		List<PromoCreativeData> creatives = creativeDataParser.parseCreativeData(creativesJson);
		NewsData newsData = createNewsData();

		try {
			parseData(newsData, jsonData, creatives);

			validateData(newsData);
			return newsData;
		} catch (Exception e) {
			callOnNewsParseError(jsonData, e);
			return null;
		}
	}

	protected void parseData(NewsData newsData, JSONObject jsonData, List<PromoCreativeData> creatives) {
		// optInt gives 0 for a missing key, which the check below replaces.
		int maxConcurrentPrepare = jsonData.optInt("mCP");
		// optString gives an empty string, not null, for a missing key, so that case reaches the
		// switch's default branch.
		String precacheStrategy = jsonData.optString("pS");
		// The JSON holds "disabled" flags, so they are negated: a missing "sD" reads false, which
		// means swiping is enabled.
		boolean isSwipingEnabled = !jsonData.optBoolean("sD");
		boolean shouldCloseOnClick = !jsonData.optBoolean("cOCD");
		boolean landscapeMode = jsonData.optBoolean("lM");
		boolean videoMode = parseVideoMode(creatives);
		boolean showAdLabel = jsonData.optBoolean("aL", false);
		boolean rollCreatives = jsonData.optBoolean("rCs", false);

		// For example, a missing "mCP" or a value of -1 becomes 2.
		if (maxConcurrentPrepare <= 0) {
			maxConcurrentPrepare = 2;
		}

		NewsPrecacheStrategy actualPrecacheStrategy = parsePrecacheStrategy(precacheStrategy, defaultPrecacheStrategy);

		newsData.setRawData(jsonData);
		newsData.setMaxConcurrentPrepare(maxConcurrentPrepare);
		newsData.setPrecacheStrategy(actualPrecacheStrategy);
		newsData.setIsSwipingEnabled(isSwipingEnabled);
		newsData.setShouldCloseOnClick(shouldCloseOnClick);
		newsData.setCreatives(creatives);
		newsData.setLandscapeMode(landscapeMode);
		newsData.setVideoMode(videoMode);
		newsData.setShowAdLabel(showAdLabel);
		newsData.setRollCreatives(rollCreatives);
	}

	/**
	 * The null check is needed because a switch on a null String throws. Matching is exact and
	 * case-sensitive: "first-then-open" gives FIRST_THEN_OPEN, but "FIRST" falls back to the
	 * default.
	 */
	protected NewsPrecacheStrategy parsePrecacheStrategy(String precacheStrategy, NewsPrecacheStrategy defaultStrategy) {
		if (precacheStrategy == null) {
			return defaultStrategy;
		}

		switch (precacheStrategy) {
			case "none":
				return NewsPrecacheStrategy.NONE;
			case "all-on-open":
				return NewsPrecacheStrategy.ALL_ON_OPEN;
			case "first":
				return NewsPrecacheStrategy.FIRST;
			case "first-then-open":
				return NewsPrecacheStrategy.FIRST_THEN_OPEN;
			case "first-then-all":
				return NewsPrecacheStrategy.FIRST_THEN_ALL;
			case "all":
				return NewsPrecacheStrategy.ALL;
			default:
				return defaultStrategy;
		}
	}

	/**
	 * Returns true as soon as any creative has a video URL, and false for a null or empty list.
	 */
	protected boolean parseVideoMode(List<PromoCreativeData> creatives) {
		boolean videoMode = false;

		if (creatives != null && !creatives.isEmpty()) {
			for (PromoCreativeData promoCreativeData : creatives) {
				if (promoCreativeData.getVideoUrl() != null) {
					videoMode = true;
					break;
				}
			}
		}

		return videoMode;
	}

	/**
	 * The IllegalArgumentException is caught by parseData and reported to the callbacks.
	 */
	public void validateData(NewsData newsData) {
		if (newsData.getCreatives() == null || newsData.getCreatives().isEmpty()) {
			throw new IllegalArgumentException("No promo data!");
		}
	}

	/**
	 * Subclasses supply the instance, so they can return their own NewsData subtype.
	 */
	protected abstract NewsData createNewsData();

	public void setDefaultPrecacheStrategy(NewsPrecacheStrategy defaultPrecacheStrategy) {
		this.defaultPrecacheStrategy = defaultPrecacheStrategy;
	}

	public void addNewsDataParserCallback(OnNewsDataParser onNewsDataParser) {
		synchronized (callbacks) {
			callbacks.add(onNewsDataParser);
		}
	}

	public void removeNewsDataParserCallback(OnNewsDataParser onNewsDataParser) {
		synchronized (callbacks) {
			callbacks.remove(onNewsDataParser);
		}
	}

	private void callOnNewsParseError(JSONObject errorData, Exception e) {
		// The callbacks run on a copy taken under the lock, so a listener can add or remove
		// callbacks during notification, and none of them runs while the lock is held.
		ArrayList<OnNewsDataParser> callbacksCopy = new ArrayList<OnNewsDataParser>();
		synchronized (callbacks) {
			callbacksCopy.addAll(callbacks);
		}

		for (OnNewsDataParser onNewsDataParser : callbacksCopy) {
			onNewsDataParser.onNewsParseError(errorData, e);
		}
	}

	public NewsCreativeDataParser getCreativeDataParser() {
		return creativeDataParser;
	}

	public void setCreativeDataParser(NewsCreativeDataParser creativeDataParser) {
		this.creativeDataParser = creativeDataParser;
	}

	/**
	 * An array value comes back as it is. An object or a scalar is wrapped in a one-element array:
	 * {"cs":{"id":1}} becomes [{"id":1}]. A missing key gives null.
	 */
	protected JSONArray getJSONArrayFromObject(JSONObject json, String key) {
		JSONArray jsonArray = json.optJSONArray(key);

		if (jsonArray == null) {
			JSONObject jsonObject = json.optJSONObject(key);

			if (jsonObject != null) {
				jsonArray = new JSONArray();
				jsonArray.put(jsonObject);
			} else {
				String jsonString = json.optString(key, null);
				if (jsonString != null) {
					jsonArray = new JSONArray();
					jsonArray.put(jsonString);
				}
			}
		}
		return jsonArray;
	}

}
