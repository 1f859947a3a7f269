/*
 * Holds the game-wall settings as a plain mutable object: an enable flag, video-unit switches,
 * which sections and labels to show, reward amount and interval, onboarding session counts, and a
 * LayoutConfiguration that lists the units. The no-argument constructor sets the defaults.
 * GWConfigurationParser.parseData then overwrites almost every field through the setters when the
 * payload carries a gWC node. Getters return the stored values directly, including the live
 * LayoutConfiguration object, so a change made through it is seen by every holder of this
 * configuration.
 */
package com.ixtenix.gamewall.configuration;

import org.json.JSONObject;

public class GWConfiguration {
    private boolean gwEnabled;
    /**
     * Neither this nor paddingScaleFactor is set by the constructor or by GWConfigurationParser,
     * so they stay 0 and 0.0f unless a caller uses their setters.
     */
    private int obstructionSize;
    private float paddingScaleFactor;

    /**
     * Defaults to 3, the same fallback GWConfigurationParser uses when the cMPs key is absent.
     */
    private int categoryMaxPositions;

    private boolean videoLockTop;
    private boolean videoAutoPlay;
    private boolean videoNextButton;
    private boolean videoCpAddLabel;
    private boolean videoAdAddLabel;

    private LayoutConfiguration layoutConfiguration;

    private boolean showApps;
    private boolean showMoreButton;
    private boolean showCurrency;
    /**
     * Left null by the constructor, and the parser also stores null when the imsU key is missing,
     * so readers must handle null.
     */
    private String impsUrl;

    /**
     * Starts as an empty string, and GWConfigurationParser never assigns it.
     */
    private String activeMiniGame;

    private int boardingIconsSession;
    /**
     * Both onboarding session counts are 0 by default, both here and in the parser when oCPS or
     * oVUS is absent.
     */
    private int boardingVideoUnitSession;
    private boolean showCpIconAdLabel;

    private boolean rewardEnabled;
    /**
     * The constructor doesn't set rewardAmount or rewardInterval, so both are 0 when no gWC node
     * was parsed. A parsed gWC node that lacks their keys yields 200 and 8 hours instead.
     */
    private int rewardAmount;
    /**
     * Stored in seconds. GWConfigurationParser converts the hour count it reads, so 8 becomes
     * 28800.
     */
    private int rewardInterval;

    private boolean fullWidthVideo;
    private boolean noBackgroundIcons;

    private boolean showAdBanner;

    public GWConfiguration() {
        // Each instance gets its own freshly built default layout of three icon units, so changing
        // this layout never affects another configuration.
        this.layoutConfiguration = LayoutConfiguration.defaultConfiguration();

        this.videoLockTop = false;
        this.categoryMaxPositions = 3;
        this.videoAutoPlay = false;
        this.videoNextButton = false;
        this.videoCpAddLabel = true;
        this.videoAdAddLabel = true;
        this.showApps = true;
        this.showMoreButton = true;
        this.showCurrency = false;
        this.gwEnabled = false;
        this.activeMiniGame = "";
        this.boardingIconsSession = 0;
        this.boardingVideoUnitSession = 0;
        this.showCpIconAdLabel = false;
        this.rewardEnabled = false;
        this.fullWidthVideo = false;
        this.noBackgroundIcons = false;
        this.showAdBanner = false;
    }

    GWConfiguration(JSONObject object) {
    }

    public LayoutConfiguration getLayoutConfiguration() {
        return layoutConfiguration;
    }

    public void setLayoutConfiguration(LayoutConfiguration layoutConfiguration) {
        // Stores the reference as given. GWConfigurationParser always passes the non-null result
        // of LayoutConfigurationParser.parseData.
        this.layoutConfiguration = layoutConfiguration;
    }

    public int getCategoryMaxPositions() {
        return categoryMaxPositions;
    }

    public void setCategoryMaxPositions(int categoryMaxPositions) {
        this.categoryMaxPositions = categoryMaxPositions;
    }

    public boolean isVideoLockTop() {
        return videoLockTop;
    }

    public void setVideoLockTop(boolean videoLockTop) {
        this.videoLockTop = videoLockTop;
    }

    public boolean isVideoAutoPlay() {
        return videoAutoPlay;
    }

    public void setVideoAutoPlay(boolean videoAutoPlay) {
        this.videoAutoPlay = videoAutoPlay;
    }

    public boolean isVideoNextButton() {
        return videoNextButton;
    }

    public void setVideoNextButton(boolean videoNextButton) {
        this.videoNextButton = videoNextButton;
    }

    public boolean isVideoCpAddLabel() {
        return videoCpAddLabel;
    }

    public void setVideoCpAddLabel(boolean videoCpAddLabel) {
        this.videoCpAddLabel = videoCpAddLabel;
    }

    public boolean isVideoAdAddLabel() {
        return videoAdAddLabel;
    }

    public void setVideoAdAddLabel(boolean videoAdAddLabel) {
        this.videoAdAddLabel = videoAdAddLabel;
    }

    public boolean isShowApps() {
        return showApps;
    }

    public void setShowApps(boolean showApps) {
        this.showApps = showApps;
    }

    public boolean isShowMoreButton() {
        return showMoreButton;
    }

    public void setShowMoreButton(boolean showMoreButton) {
        this.showMoreButton = showMoreButton;
    }

    public boolean isShowCurrency() {
        return showCurrency;
    }

    public void setShowCurrency(boolean showCurrency) {
        this.showCurrency = showCurrency;
    }

    public boolean isGwEnabled() {
        return gwEnabled;
    }

    public void setGwEnabled(boolean gwEnabled) {
        this.gwEnabled = gwEnabled;
    }

    public String getImpsUrl() {
        return impsUrl;
    }

    public void setImpsUrl(String impsUrl) {
        this.impsUrl = impsUrl;
    }

    public String getActiveMiniGame() {
        return activeMiniGame;
    }

    public void setActiveMiniGame(String activeMiniGame) {
        this.activeMiniGame = activeMiniGame;
    }

    public int getBoardingIconsSession() {
        return boardingIconsSession;
    }

    public void setBoardingIconsSession(int boardingIconsSession) {
        this.boardingIconsSession = boardingIconsSession;
    }

    public int getBoardingVideoUnitSession() {
        return boardingVideoUnitSession;
    }

    public void setBoardingVideoUnitSession(int boardingVideoUnitSession) {
        this.boardingVideoUnitSession = boardingVideoUnitSession;
    }

    public boolean isShowCpIconAdLabel() {
        return showCpIconAdLabel;
    }

    public void setShowCpIconAdLabel(boolean showCpIconAdLabel) {
        this.showCpIconAdLabel = showCpIconAdLabel;
    }

    public boolean isRewardEnabled() {
        return rewardEnabled;
    }

    public void setRewardEnabled(boolean rewardEnabled) {
        this.rewardEnabled = rewardEnabled;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public void setRewardAmount(int rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    public int getRewardInterval() {
        return rewardInterval;
    }

    /**
     * Expects seconds, not hours. GWConfigurationParser multiplies the payload's hour value by
     * 3600 before calling this.
     */
    public void setRewardInterval(int rewardInterval) {
        this.rewardInterval = rewardInterval;
    }

    public boolean isFullWidthVideo() {
        return fullWidthVideo;
    }

    public void setFullWidthVideo(boolean fullWidthVideo) {
        this.fullWidthVideo = fullWidthVideo;
    }

    public boolean isNoBackgroundIcons() {
        return noBackgroundIcons;
    }

    public void setNoBackgroundIcons(boolean noBackgroundIcons) {
        this.noBackgroundIcons = noBackgroundIcons;
    }

    public int getObstructionSize() {
        return obstructionSize;
    }

    public void setObstructionSize(int obstructionSize) {
        this.obstructionSize = obstructionSize;
    }

    public float getPaddingScaleFactor() {
        return paddingScaleFactor;
    }

    public void setPaddingScaleFactor(float paddingScaleFactor) {
        this.paddingScaleFactor = paddingScaleFactor;
    }

    public boolean isShowAdBanner() {
        return showAdBanner;
    }

    public void setShowAdBanner(boolean showAdBanner) {
        this.showAdBanner = showAdBanner;
    }
}
