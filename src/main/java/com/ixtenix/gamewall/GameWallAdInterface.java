/*
 * Ad source hooks: load ads, then report impressions and clicks by ad id.
 */
package com.ixtenix.gamewall;

public interface GameWallAdInterface {

    void loadAds();

    void onAdImpression(String adId);

    void onAdClick(String adId);
}
