/*
 * Callbacks a host implements for the game wall: availability, show and close events, mini game
 * clicks, native ad loading and display into named views, rewards, and an ad banner placed in a
 * given container.
 */
package com.ixtenix.gamewall;

import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;

import java.util.Map;

public interface GameWallInterface {

    void onGameWallAvailable(boolean available);

    void onGameWallShowRequest();

    boolean onGameWallWillClose();

    boolean onMiniGameClick(String miniGameId);

    void startLoadingNativeAd();

    boolean isNativeAdValid();

    boolean showNativeAdInViews(Map<String, View> views, Map<String, Object> assets);

    void closeNativeAd();

    void onRewardCollect(JSONObject reward);

    void onRewardActive(boolean active);

    void onGameWallClose();

    void showGameWallAdBanner(FrameLayout container);

    void hideGameWallAdBanner();
}
