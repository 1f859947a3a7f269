package com.ixtenix.engine.ads;

/**
 * What happens to the inline banner that the game draws from a loaded native ad.
 */
public interface InlineBannerCallback {
    /**
     * The load results carry no placement; O7AdsManager keeps the placement of the latest fetch.
     */
    void bannerLoaded();

    void bannerLoadFailed();

    void bannerDisappeared(String placement);

    void bannerPresented(String placement);

    void bannerClosed(String placement);

    void bannerPresentationFailed(String placement);

    void bannerClicked(String placement);
}
