/*
 * Holds one cross-promotion offer as plain bean state: an identifier, the links used to open and
 * track it, video and creative links, a reward text, a video cap, a signature and a payload. It
 * marks itself with the CP item type when constructed, and copyItem lets one offer take over
 * another's state after the inherited fields are copied.
 */
package com.ixtenix.gamewall.data;

/**
 * A cross-promotion offer with its store (action), click and impression URLs.
 */
public class GWOfferData extends GWAppData {

    private String id;
    private String actionUrl;
    private String clickUrl;
    private String impUrl;
    private String videoUrl;
    private String creativeUrl;
    private String videoReward;
    /**
     * A plain int, so an offer whose cap was never set reads 0 rather than null.
     */
    private int videoCap;
    private String signature;
    private String payload;

    public GWOfferData() {
        setType(ItemType.CP);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getImpUrl() {
        return impUrl;
    }

    public void setImpUrl(String impUrl) {
        this.impUrl = impUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getCreativeUrl() {
        return creativeUrl;
    }

    public void setCreativeUrl(String creativeUrl) {
        this.creativeUrl = creativeUrl;
    }

    public String getVideoReward() {
        return videoReward;
    }

    public void setVideoReward(String videoReward) {
        this.videoReward = videoReward;
    }

    public int getVideoCap() {
        return videoCap;
    }

    public void setVideoCap(int videoCap) {
        this.videoCap = videoCap;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public void copyItem(GWBaseData baseData) {
        // The inherited fields are copied first, so a source of any GWBaseData kind still passes
        // on its shared state.
        super.copyItem(baseData);
        // Only another offer carries these fields, so from any other kind they keep their current
        // values. Every field is overwritten, nulls included, so a source with no click URL clears
        // this one's.
        if (baseData instanceof GWOfferData) {
            GWOfferData offer = (GWOfferData) baseData;
            this.id = offer.id;
            this.actionUrl = offer.actionUrl;
            this.clickUrl = offer.clickUrl;
            this.impUrl = offer.impUrl;
            this.videoUrl = offer.videoUrl;
            this.creativeUrl = offer.creativeUrl;
            this.videoReward = offer.videoReward;
            this.videoCap = offer.videoCap;
            this.signature = offer.signature;
            this.payload = offer.payload;
        }
    }
}
