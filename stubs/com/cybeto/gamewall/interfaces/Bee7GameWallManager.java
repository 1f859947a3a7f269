package com.cybeto.gamewall.interfaces;

import android.view.View;

import com.cybeto.sdk.common.Reward;

import java.util.Map;

/**
 * Stand-in for the Bee7 SDK's callbacks from the wall to the app that hosts it.
 */
public interface Bee7GameWallManager {

    void onGiveReward(Reward reward);

    void onAvailableChange(boolean available);

    void onVisibleChange(boolean visible, boolean visibleChanged);

    boolean onGameWallWillClose();

    void onReportingId(String reportingId, long timestamp);

    void onGameWallShowRequest();

    void onBannerNotificationShowRequest();

    void onBannerNotificationClick();

    void onBannerNotificationVisibilityChanged(boolean visible);

    void startLoadingNativeAd();

    boolean isNativeAdValid();

    boolean showNativeAdInViews(Map<String, View> views, Map<String, Object> assets);

    void closeNativeAd();
}
