/*
 * Holds the settings of one promo news payload, filled by NewsDataParser through the setters.
 * toJson writes it back out with its own short keys, and these differ from the ones the parser
 * reads: "mCP" comes back as "maxConcPrep", and the inverted "sD" comes back as "swpEnbld". So the
 * output is not the parser's input format. toString gives a readable one-line summary for logs.
 * The parser sets each field once, and nothing here changes them afterwards.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.PromoCreativeData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class NewsData {

    // payload
    private int maxConcurrentPrepare;
    /**
     * Must be non-null before toJson, because toString is called on it and only JSONException is
     * caught there.
     */
    private NewsPrecacheStrategy precacheStrategy;
    private boolean isSwipingEnabled;
    private boolean shouldCloseOnClick;
    /**
     * May be null, and then toJson leaves out the "cs" key entirely.
     */
    private List<PromoCreativeData> creatives;
    private boolean landscapeMode;
    private boolean videoMode;
    private boolean showAdLabel;
    private boolean rollCreatives;
    private JSONObject rawData;

    /**
     * Builds a new JSONObject on each call. If a JSONException occurs, it prints the trace and
     * returns the fields written up to that point.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Zero counts as unset and is left out. Parsed data is never zero here, because the
            // parser turns values of 0 or below into 2.
            if (maxConcurrentPrepare != 0) {
                json.put("maxConcPrep", maxConcurrentPrepare);
            }
            json.put("preCachStrgy", precacheStrategy.toString());
            json.put("swpEnbld", isSwipingEnabled);
            json.put("xClkEnbld", shouldCloseOnClick);
            json.put("showAdLabel", showAdLabel);
            if(creatives != null) {
                JSONArray array = new JSONArray();
                for(int i = 0; i < creatives.size(); i++) {
                    // Each creative writes itself through its own toJson, in list order.
                    array.put(creatives.get(i).toJson());
                }
                json.put("cs", array);
            }
            json.put("lM", landscapeMode);
            json.put("vM", videoMode);
            json.put("rC", rollCreatives);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // The creatives are joined with commas using each element's toString. Spring's helper
        // gives an empty string for a null or empty list.
        return String.format("[%s: MaxConcurrentPrepare=%d, PrecacheStrategy=%s, IsSwipingEnabled=%b, ShouldCloseOnClick=%b, LandscapeMode=%b, VideoMode=%b, Creatives=%s, RollCreatives=%b]",
                NewsData.class.getSimpleName(),
                maxConcurrentPrepare,
                precacheStrategy,
                isSwipingEnabled,
                shouldCloseOnClick,
                landscapeMode,
                videoMode,
                StringUtils.collectionToDelimitedString(creatives, ","),
                rollCreatives);
    }

    /**
     * Keeps the whole source JSON the parser read this object from.
     */
    public void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }

    public int getMaxConcurrentPrepare() {
        return maxConcurrentPrepare;
    }

    public void setMaxConcurrentPrepare(int maxConcurrentPrepare) {
        this.maxConcurrentPrepare = maxConcurrentPrepare;
    }

    public NewsPrecacheStrategy getPrecacheStrategy() {
        return precacheStrategy;
    }

    public void setPrecacheStrategy(NewsPrecacheStrategy precacheStrategy) {
        this.precacheStrategy = precacheStrategy;
    }

    public boolean isSwipingEnabled() {
        return isSwipingEnabled;
    }

    public void setIsSwipingEnabled(boolean isSwipingEnabled) {
        this.isSwipingEnabled = isSwipingEnabled;
    }

    public boolean isShouldCloseOnClick() {
        return shouldCloseOnClick;
    }

    public void setShouldCloseOnClick(boolean shouldCloseOnClick) {
        this.shouldCloseOnClick = shouldCloseOnClick;
    }

    public List<PromoCreativeData> getCreatives() {
        return creatives;
    }

    public void setCreatives(List<PromoCreativeData> creatives) {
        this.creatives = creatives;
    }

    public boolean isLandscapeMode() {
        return landscapeMode;
    }

    public void setLandscapeMode(boolean landscapeMode) {
        this.landscapeMode = landscapeMode;
    }

    public boolean isVideoMode() {
        return videoMode;
    }

    public void setVideoMode(boolean videoMode) {
        this.videoMode = videoMode;
    }

    public boolean isShowAdLabel() {
        return showAdLabel;
    }

    public void setShowAdLabel(boolean showAdLabel) {
        this.showAdLabel = showAdLabel;
    }

    public boolean isRollCreatives() {
        return rollCreatives;
    }

    public void setRollCreatives(boolean rollCreatives) {
        this.rollCreatives = rollCreatives;
    }

}
