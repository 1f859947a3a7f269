/*
 * All the data of one promo creative: its id, the urls of its background, overlay, video and click
 * action, and its button text, on top of the advertised app fields. toJson writes it back under
 * the same short keys NewsCreativeDataParser reads. The installed flag is not written, because the
 * parser works it out again from aId.
 */
package com.ixtenix.promo.news.creative;

import com.ixtenix.promo.news.NewsCreativeData;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCreativeData extends NewsCreativeData {

    private String id;
    private String backgroundImageUrl;
    private String overlayImageUrl;
    private String videoUrl;
    private String actionUrl;
    private String buttonText;

    public JSONObject toJson() {
        // Keys match the parser: id and bgU are read as required, the others as optional.
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("bgU", backgroundImageUrl);
            // putOpt skips null values, so a field that is absent stays absent and reads back as
            // null.
            json.putOpt("ovU", overlayImageUrl);
            json.putOpt("vU", videoUrl);
            json.putOpt("aU", actionUrl);
            json.putOpt("aId", getAdvertisedAppId());
            json.putOpt("bT", buttonText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // The button text and the installed flag are not included in the string.
        return String.format("[%s: Id=%s, BackgroundImageUrl=%s, OverlayImageUrl=%s, VideoUrl=%s, ActionUrl=%s, AdvertisedAppId=%s]",
                PromoCreativeData.class.getSimpleName(), id, backgroundImageUrl, overlayImageUrl, videoUrl,
                actionUrl, getAdvertisedAppId());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public String getOverlayImageUrl() {
        return overlayImageUrl;
    }

    public void setOverlayImageUrl(String overlayImageUrl) {
        this.overlayImageUrl = overlayImageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }
}
