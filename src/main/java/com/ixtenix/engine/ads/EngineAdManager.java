/*
 * Routes the game engine's ad requests, the public methods marked EngineCallback, to one of two ad
 * back ends, chosen by the static flag O7AdsManager.USE_O7_ADS_LIBRARY: the O7AdsManager wrapper,
 * or the AdManager, Interstitial and ClipManager stack. Setup happens in stages. The constructor
 * builds the callback, app ids, clip manager and ad manager and subscribes to activity lifecycle
 * events. setAdsEnabled later runs setupAll, which sets up clips and offers, optionally sets up
 * ads, and then replays the lifecycle events queued before setup. The shared flags activityPaused,
 * adsEnabled, engineExpectsBannersVisible, adsRunning and adsShown gate the resume, show, pause
 * and hide paths. Results go back to the engine as EngineHelper.sendMessage calls named with a
 * leading underscore.
 */
package com.ixtenix.engine.ads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixtenix.ads.nativeads.GameAdsInfo;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.engine.EngineCallback;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.EventPair;
import com.ixtenix.engine.R;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.grid.GridManager;
import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.postitial.O7Postitial;
import com.ixtenix.talkingfriends.clips.ClipManager;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.AdsDebugUiUtils;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.tests.AutomaticTesting;
import com.ixtenix.talkingfriends.tests.InterstitialAdsTesting;

import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply onAppIdsSetup. The class receives activity lifecycle events through onEvent
 * and banner label height changes through adLabelHeightChanged.
 */
public abstract class EngineAdManager
        implements EventListener, AdInterfaces.AdLabelListener {
    private static final String TAG = "EngineAdManager";
    /**
     * Fraction added on top of the banner height in onBannerAdExpanded, so a 100 px banner is
     * reported as 125 px.
     */
    private static final float BANNER_SAFE_ZONE = 0.25f;
    protected final W3iSessionManager w3iSessionManager;
    protected final ClipManager clipManager;
    private final O7AdsManager mO7adsManager;
    protected AdManager adManager;
    protected Interstitial interstitial;
    protected EngineHelper activity;
    protected boolean appIdsSetup;
    protected InterstitialAdsTesting mInterstitialAdsTesting;
    /**
     * Assigned as the last step of the constructor by ChinaAdLimit.Init.
     */
    private ChinaAdLimit mChinaAdLimit;
    /**
     * Holds resume and start events that arrive before clipsAndOffersSetupDone is set. Insertion
     * order is kept for the replay in setupAll, and equal EventPairs, as judged by their equals,
     * are stored once.
     */
    private LinkedHashSet<EventPair> preSetupEvents = new LinkedHashSet<EventPair>();
    /**
     * Set by the ON_PAUSE event and cleared by ON_RESUME. While true, resumeAds does nothing and
     * interstitial and video-clip show requests are cancelled.
     */
    private boolean activityPaused;
    private boolean adSetupDone;
    /**
     * Declared volatile, so a write on one thread is seen by reads on other threads.
     */
    private volatile boolean clipsAndOffersSetupDone;
    private EngineAdManagerCallback adManagerCallback;
    private EventTracker eventTracker;
    /**
     * Counts postitials retrieved since the last reset; isPostitialReady reports whether it is
     * above zero.
     */
    private int nPostitialRetrieved;
    /**
     * Counts showClip calls in flight, so startLoadingVideoClip can skip loading while one is
     * running.
     */
    private ClipMonitor clipMonitor = new ClipMonitor();
    /**
     * Used only on the AdManager path; true between adManager.onResume and adManager.onPause, so
     * neither is called twice in a row.
     */
    private boolean adsRunning;
    private boolean adsEnabled;
    /**
     * Set together with adsEnabled by setAdsEnabled; gates only the native ad callbacks.
     */
    private boolean isGameAdsEnable;
    /**
     * Starts false and is set only by setBannerAdVisible, so showAds shows nothing until the
     * engine asks for banners.
     */
    private boolean engineExpectsBannersVisible;
    /**
     * Used only on the AdManager path, so hideAds can skip its work when nothing is shown.
     */
    private boolean adsShown;

    /**
     * The order matters. The callback must exist before setupAppIds reads it and before
     * W3iSessionManager and AdManager receive it.
     */
    public EngineAdManager(EngineHelper activity) {
        this.activity = activity;
        mO7adsManager = new O7AdsManager();
        mO7adsManager.onCreate(activity, activity.getEventTracker());

        // Setup AdManagerCallback and app ids
        setupAdManagerCallback();
        // Must follow setupAdManagerCallback, because setupAppIds passes getAdManagerCallback() to
        // the debug check and would otherwise pass null.
        setupAppIds();
        w3iSessionManager = new W3iSessionManager(adManagerCallback);

        // ClipManager
        clipManager = new ClipManager();
        // On the AdManager path only, clips skip the zero-points check and default to one point
        // each.
        if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
            clipManager.shouldCheckForZeroPoints(false);
            clipManager.setDefaultClipPoints(1);
        }

        // Setup AdManager
        setupAdManager();

        // Each of these five lifecycle events is delivered to onEvent.
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, this);
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE, this);
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_START, this);
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_STOP, this);
        mChinaAdLimit = ChinaAdLimit.Init(activity);
    }

    protected abstract void onAppIdsSetup();

    public ChinaAdLimit getChinaAdLimit() {
        return mChinaAdLimit;
    }

    /**
     * Always sends _AdsDebugMode first, even when a guard below returns. On the AdManager path,
     * adsRunning limits adManager.onResume to once per pause. The O7 path calls onResume on every
     * call. Both paths then go through showAds, which adds its own checks.
     */
    public void resumeAds() {
        Logger.debug(TAG, "%s %s ", activityPaused, adsEnabled);

        EngineHelper.sendMessage("_AdsDebugMode", Boolean.toString(getAdManagerCallback()
                .isInDebugMode()));
        if (activityPaused)
            return;

        if (!adsEnabled)
            return;

        // The ignore-timeouts flag is read from a different settings source on each path.
        if (O7AdsManager.USE_O7_ADS_LIBRARY) {
            EngineHelper.sendMessage("_IgnoreAdsTimeouts", Boolean
                    .toString(AdsPreferenceUtil.isIgnoreAdsTimeoutsEnabled(activity)));
            mO7adsManager.onResume(activity);
        } else {
            EngineHelper.sendMessage("_IgnoreAdsTimeouts", Boolean.toString(AdsDebugUiUtils
                    .isIgnoreAdsTimeoutsEnabled()));
            // Returning here also skips showAds, so a second resume does not show banners again.
            if (adsRunning)
                return;

            adManager.onResume();
            adsRunning = true;
        }
        showAds();
        Logger.debug(TAG, "adsResumed");
    }

    /**
     * Does not check adsEnabled. On the AdManager path, hideAds is reached only if the ads were
     * running.
     */
    public void pauseAds() {
        Logger.debug(TAG, "pauseAds");
        if (O7AdsManager.USE_O7_ADS_LIBRARY) {
            mO7adsManager.onPause(activity);
        } else {
            if (adManager == null) {
                // can be null if not setup in background, in this case activity is paused
                Preconditions.checkArgument(activityPaused, "App has not been paused!");
                return;
            }

            if (!adsRunning)
                return;

            adManager.onPause();
            adsRunning = false;
        }
        Logger.debug(TAG, "adsPaused");
        hideAds();
    }

    /**
     * Needs both engineExpectsBannersVisible and adsEnabled. On the O7 path, the banner wrapper is
     * pushed below the display's safe-area top before banners are shown.
     */
    protected void showAds() {

        Logger.debug(TAG, "adsRunning: %s adsEnabled: %s adsShown: %s engineExpectsBannersVisible:" +
                " %s", adsRunning, adsEnabled, adsShown, engineExpectsBannersVisible);

        if (!engineExpectsBannersVisible) {
            return;
        }

        if (!adsEnabled) {
            return;
        }

        if (O7AdsManager.USE_O7_ADS_LIBRARY) {
            int topOffset = DisplayObstructionsHelper.getSafeAreaTop();
            Logger.debug(TAG, "showAds topOffset = " + topOffset);

            /**
             * On this vivo build the top offset is hardcoded from the stored notch flag
             */
            if (activity.getPackageName().contains("com.ixtenix.herodash.vivo")) {
                // For this package, the safe-area value is replaced: it is 76 when the stored
                // isNotchScreen flag is true, and 0 otherwise, including when the flag was never
                // stored.
                boolean isNotchScreen = activity.getSharedPreferences("notchScreen",
                        0).getBoolean("isNotchScreen",
                        false);
                Logger.debug(TAG, "isNotchScreen: " + isNotchScreen);

                topOffset = isNotchScreen ? 76 : 0;
            }

            /**
             * If we have any offset, move the banner wrapper view down by a top margin
             */
            if (topOffset > 0) {
                // The cast assumes the banner wrapper's parent is a RelativeLayout; any other
                // parent would throw ClassCastException here.
                FrameLayout viewWrapper = (FrameLayout) activity.findViewById(R.id.main_banner_view);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewWrapper
                        .getLayoutParams();

                // Only the top margin is set; left, right and bottom become zero.
                params.setMargins(0, topOffset, 0, 0);
                viewWrapper.setLayoutParams(params);
                mO7adsManager.showBanners(activity, viewWrapper);

            } else {
                mO7adsManager.showBanners(activity, (FrameLayout) activity.findViewById(R.id
                        .main_banner_view));
            }
        } else {
            // The layout may be absent from the current view tree, hence the null check.
            View adLayout = activity.findViewById(R.id.adLayout);
            if (adLayout != null) {
                adLayout.setVisibility(View.VISIBLE);
            }
            adManager.showAds();
            // Each show also forces a fresh ad load.
            adManager.forceLoadNewAd();
            adsShown = true;
        }
        Logger.debug(TAG, "adsShown");
    }

    /**
     * Uses INVISIBLE, so the ad layout keeps its space in the view hierarchy.
     */
    protected void hideAds() {
        Logger.debug(TAG, "hideAds");
        hideAds(View.INVISIBLE);
    }

    /**
     * On the AdManager path, this returns early when adsShown is false, so adManager.hideAds runs
     * only once per show.
     */
    private void hideAds(int visibility) {
        Logger.debug(TAG, "hideAds");
        if (O7AdsManager.USE_O7_ADS_LIBRARY) {
            mO7adsManager.hideBanners();
        } else {
            if (!adsShown) {
                return;
            }

            View adLayout = activity.findViewById(R.id.adLayout);
            if (adLayout != null) {
                adLayout.setVisibility(visibility);
            }

            adManager.hideAds();
            adsShown = false;
        }
        Logger.debug(TAG, "adsHidden");
    }

    /**
     * Runs once. appIdsSetup is set even when the debug setting skips onAppIdsSetup, so a skipped
     * setup is not retried later.
     */
    private void setupAppIds() {
        if (appIdsSetup)
            return;

        if (!AdsDebugUiUtils.isDisableHardCodedAdIdsEnabled(getAdManagerCallback())) {
            onAppIdsSetup();
        } else {
            Logger.debug(TAG, "Will not init hardcoded AD ids");
        }
        appIdsSetup = true;
    }

    /**
     * Makes up for a resume that happened before setupAds. onResume skipped O7Postitial while
     * adSetupDone was false, and a nonzero nResumed here means the activity is currently resumed.
     */
    private void postitialOnResume() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (nResumed == 0) {
                    return;
                }

                O7Postitial.onResume(activity);
            }
        });
    }

    /**
     * Net count of resume and pause events; it is changed only inside runnables posted to the UI
     * thread.
     */
    private int nResumed;

    /**
     * Acts only when the count goes from 0 to 1. For example, a resume before setupAds raises
     * nResumed to 1 but skips O7Postitial; setupAds then calls postitialOnResume, which sees 1 and
     * resumes the postitial.
     */
    private void onResume() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (nResumed++ != 0) {
                    return;
                }

                if (!adSetupDone) {
                    return;
                }

                O7Postitial.onResume(activity);
            }
        });
    }

    /**
     * Acts only when the count drops to 0, and only after ad setup.
     */
    private void onPause() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (--nResumed != 0) {
                    return;
                }

                if (!adSetupDone) {
                    return;
                }

                O7Postitial.onPause(activity);
            }
        });
    }

    private boolean isFirst = true;

    /**
     * Runs once. The callback and AdManager are ensured first, because Interstitial and
     * O7Postitial both take adManagerCallback.
     */
    public void setupAds() {
        if (adSetupDone)
            return;

        Logger.debug(TAG, "setupAds");
        // Setup AdManagerCallback and AdManager...
        setupAdManagerCallback();
        setupAdManager();

        interstitial = new Interstitial(adManagerCallback);
        // Only devel and prod builds get the interstitial test helper. mInterstitialAdsTesting
        // stays null otherwise.
        if (AppConfig.getO7BuildType() <= AppConfig.PROD) {
            mInterstitialAdsTesting = new InterstitialAdsTesting(activity, interstitial);
        }

        // The callback is registered before init and setup, so both can use it.
        O7Postitial.setupCallback(adManagerCallback);
        O7Postitial.init(activity.getApplication());
        O7Postitial.setup(activity);

        // Set before postitialOnResume so that later resume and pause events reach O7Postitial.
        adSetupDone = true;

        postitialOnResume();
    }

    /**
     * The AdManager is created only once, bound to the two view ids. On the AdManager path, its
     * configuration is reapplied on every call, which also passes along the current eventTracker.
     * This is called from the constructor, setupAds and setupOffersAndVideoClips.
     */
    private void setupAdManager() {
        if (adManager == null)
            adManager = new AdManager(adManagerCallback, R.id.activead, R.id.inactivead);

        if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
            adManager.setUnityAdManagerCallback(adManagerCallback);
            adManager.setEventTracker(eventTracker);
            adManager.registerAdLabelListener(this);
            adManager.setMarketSpecificGridString(AppConfig.getRemoteConfigId());
        }
    }

    /**
     * Runs once. ClipManager.setup is called only on the AdManager path; the O7 path only marks
     * setup as done.
     */
    private void setupOffersAndVideoClips() {
        if (clipsAndOffersSetupDone)
            return;

        Logger.debug(TAG, "setupOffersAndVideoClips");

        // Setup AdManagerCallback and AdManager...
        setupAdManagerCallback();
        setupAdManager();

        if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
            clipManager.setup();
        }

        clipsAndOffersSetupDone = true;
    }

    /**
     * Always sets up clips and offers, and sets up ads only when enableAds is true. The queued
     * events are replayed afterwards, so onEvent now sees clipsAndOffersSetupDone as true and
     * handles them instead of queueing them again.
     */
    private void setupAll(boolean enableAds) {
        Logger.debug(TAG, "enableAds: %s", enableAds);
        setupOffersAndVideoClips();

        if (enableAds) {
            setupAds();
        }

        // Flush events that were added before setupAll() method was called
        for (EventPair event : preSetupEvents) {
            onEvent(event.eventId, event.data);
        }
        // Cleared so the same events are not replayed by a later setupAll call.
        preSetupEvents.clear();
        if (enableAds) {
            // Reports the banner height to the engine only when ads are being enabled.
            onBannerAdExpanded();
        }
    }

    /**
     * Created once and shared by every component set up afterwards.
     */
    private void setupAdManagerCallback() {
        if (adManagerCallback == null)
            adManagerCallback = new EngineAdManagerCallback(activity, this);
    }

    /**
     * On the AdManager path, loading is skipped while clipMonitor reports a showClip call in
     * progress. On the O7 path, a rewarded ad is fetched instead.
     */
    @EngineCallback
    public void startLoadingVideoClip() {
        Logger.debug(TAG, "startLoadingVideoClip() loadClip");
        if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
            Logger.debug("==456==", "+ Load clip");
            try {
                if (clipMonitor.isInShowClipCall()) {
                    // There's a showClip call in progress, don't load a new one, just exit
                    Logger.debug("==456==", "  Show clip call in progress, won't load a new one");
                    return;
                }
                clipManager.loadClip();
            } finally {
                Logger.debug("==456==", "- Load clip");
            }
        } else {
            mO7adsManager.fetchRewarded(activity);
        }
    }

    /**
     * On the AdManager path, the monitor is entered on the calling thread before the work is
     * posted, so a load request that arrives in between already sees a show in progress. Each
     * branch below exits the monitor exactly once.
     */
    @EngineCallback
    public void startShowingVideoClip() {
        if (O7AdsManager.USE_O7_ADS_LIBRARY) {
            Logger.debug(TAG, "startShowingVideoClip: showClip");
        } else {
            clipMonitor.enterShowClipCall();
        }

        EngineHelper.runOnUiThreadCustom(new Runnable() {
            public void run() {
                if (O7AdsManager.USE_O7_ADS_LIBRARY) {

                    /**
                     * On these vivo builds the engine is paused before showing the rewarded ad
                     */

                    if (activity.getPackageName().equals("com.ixtenix.mytalkingtom.vivo")
                            || activity.getPackageName().contains("com" + ".outfit7.herodash.vivo")
                            || activity.getPackageName().equals("com.ixtenix.mytalkingangelafree.vivo")) {
                        activity.pauseEngine();
                    }
                    mO7adsManager.showRewarded(activity);
                    Logger.debug(TAG, "startShowingVideoClip()");

                } else {
                    if (activityPaused) {
                        /**
                         * If activity has been paused, we don't need to show dialog, just
                         * make sure to
                         * exit this call
                         */
                        clipMonitor.exitShowClipCall();
                        return;
                    }
                    // showClip runs on a new worker thread, not the UI thread. The finally block
                    // decrements the monitor even if showClip throws.
                    final Thread thread = new Thread() {
                        public void run() {
                            Logger.debug(TAG, "startShowingVideoClip: showClip");
                            try {
                                boolean willBeShown = clipManager.showClip();
                                Logger.debug(TAG, "startShowingVideoClip: showClip will be shown: %s",
                                        willBeShown);
                                if (!willBeShown) {
                                    // game thinks a dialog will be shown, so we need to make sure to tell it it's not
                                    EngineHelper.sendMessage("_NativeDialogCancelled", "");
                                }
                            } finally {
                                clipMonitor.exitShowClipCall();
                            }
                        }
                    };
                    thread.start();
                }
            }
        });
    }

    /**
     * interstitial is created only in setupAds, so this needs ad setup to have run.
     */
    @Deprecated
    @EngineCallback
    public void setInterstitialProvider(String providerName) {
        Logger.debug(TAG, "setInterstitialProvider to: %s", providerName);
        interstitial.setManuallySelectedProvider(providerName);
    }

    @Deprecated
    @EngineCallback
    public String[] getInterstitialProviders() {
        return Interstitial.getAvailableProviders();
    }

    public Interstitial getInterstitial() {
        return interstitial;
    }

    /**
     * Must run on the UI thread. Ads are paused while the AdManager reconfigures its providers,
     * and are then resumed, which shows banners again if the engine expects them.
     */
    protected void setupAdProviders() {
        Util.ensureUiThread();
        pauseAds();
        adManager.setupAdProviders();
        resumeAds();
    }

    /**
     * Does nothing while ads are disabled. On the AdManager path, the null check covers calls made
     * before setupAds.
     */
    @EngineCallback
    public void fetchInterstitial() {
        if (!adsEnabled)
            return;
        Logger.debug(TAG, "startLoadingInterstitial()");
        if (O7AdsManager.USE_O7_ADS_LIBRARY) {
            mO7adsManager.fetchInterstitial(activity);
        } else {
            if (interstitial != null) {
                interstitial.fetchAd();
            }
        }
    }

    public W3iSessionManager getW3iSessionManager() {
        return w3iSessionManager;
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public int getClipAmount() {
        return clipManager.getClipAmount();
    }

    public boolean canClipOnlyGiveGC() {
        return clipManager.canOnlyGiveGC();
    }

    /**
     * The work is posted to the UI thread. Each call runs setupAll, whose steps are once-only.
     * Passing false still sets up clips and offers, and only clears the flags: it does not undo
     * earlier setup or hide banners here.
     */
    @EngineCallback
    public void setAdsEnabled(final boolean enable) {
        EngineHelper.runOnUiThreadCustom(() -> {
            Logger.debug(TAG, "setAdsEnabled: %s", enable);

            isGameAdsEnable = enable;

            EngineAdManager.this.adsEnabled = enable;
            setupAll(enable);
            if (enable && !O7AdsManager.USE_O7_ADS_LIBRARY) {
                setupAdProviders();
            }
        });
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * Ignored while ads are disabled. In that case the requested visibility is not recorded, so
     * the engine must call this again after enabling ads.
     */
    @EngineCallback
    public void setBannerAdVisible(final boolean visible) {
        EngineHelper.runOnUiThreadCustom(() -> {
            Logger.debug(TAG, "setBannerAdVisible %s adsEnabled: %s", visible, adsEnabled);

            if (!adsEnabled) {
                return;
            }

            engineExpectsBannersVisible = visible;
            if (visible) {
                showAds();
            } else {
                hideAds();
            }
        });
    }

    @EngineCallback
    public void loadFloater() {
        // Each floater method only logs or does nothing.
        Logger.warning(TAG, "Floater/premium ads are not supported anymore");
    }

    @EngineCallback
    public void showFloater() {
        Logger.warning(TAG, "Floater/premium ads are not supported anymore");
    }

    @EngineCallback
    public void hideFloater() {
        Logger.warning(TAG, "Floater/premium ads are not supported anymore");
    }

    @EngineCallback
    public void setReadyToShowFloaterAd(boolean ready) {
        // Not supported anymore
    }

    /**
     * Only the O7 path supports a banner position; on the AdManager path, the posted runnable only
     * logs.
     */
    @EngineCallback()
    public void setBannerAdPosition(final int position) {
        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "setBannerAdPosition [position = %s]", position);
                if (O7AdsManager.USE_O7_ADS_LIBRARY) {
                    mO7adsManager.setBannerPosition(position, activity);
                }
            }
        });
    }

    /**
     * Adds the safe zone and truncates the result. For example, a 50 px banner gives 50 + 12.5 =
     * 62.5, which is sent as 62.
     */
    private void onBannerAdExpanded() {
        float bannerHeight = O7AdsManager.USE_O7_ADS_LIBRARY ? mO7adsManager.getBannerHeightInPx
                (activity) : adManager.getAdHeightPX();
        int expandedHeight = (int) (bannerHeight + bannerHeight * BANNER_SAFE_ZONE);

        Logger.debug("==730==", "onBannerAdExpanded = %s", expandedHeight);
        EngineHelper.sendMessage("_SetBannerAdHeight", "" + expandedHeight);
    }

    /**
     * Unlike the other messages, this one names the NativeInterface target explicitly and carries
     * the ad info as JSON text.
     */
    final void sendAdInfoToGame(GameAdsInfo info) {
        EngineHelper.sendMessage("NativeInterface", "_OnNativeAdFetch", info.toJson().toString());
    }

    /**
     * AdManager path only. The reported height is the banner plus its label, without the safe
     * zone; for example, 50 + 10 gives 60.
     */
    @Override
    public void adLabelHeightChanged(int labelHeightPx) {
        if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
            int expandedHeight = adManager.getAdHeightPX() + labelHeightPx;
            Logger.debug("==730==", "adLabelHeightChanged = %s", expandedHeight);
            EngineHelper.sendMessage("_SetBannerAdHeight", "" + expandedHeight);
        }
    }

    /**
     * The returned callback ignores both of its arguments. It always marks the legacy provider as
     * forced on the O7 manager and initialises offers on the calling thread. The provider setup
     * itself runs on the UI thread.
     */
    public GridManager.AdProvidersCallback getAdProviderCallback() {
        return (providerName, legacy) -> {
            mO7adsManager.setIsLegacyAdsProviderForced();
            if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
                Offers.init(activity);
            }

            activity.runOnUiThread(() -> {
                if (O7AdsManager.USE_O7_ADS_LIBRARY) {
                    // Each inline banner event becomes an engine message; only the presented event
                    // passes its placement along.
                    mO7adsManager.setInlineBannerCallback(new InlineBannerCallback() {
                        public void bannerLoaded() {
                            EngineHelper.sendMessage("_InlineFullAdsInitSuccess");
                        }

                        public void bannerLoadFailed() {
                            EngineHelper.sendMessage("_InlineFullAdsInitFailure");
                        }

                        public void bannerDisappeared(String placement) {
                            EngineHelper.sendMessage("_InlineAdsDisappeared");
                        }

                        public void bannerPresented(String placement) {
                            EngineHelper.sendMessage("_InlineAdsPresented", placement);
                        }

                        public void bannerClosed(String placement) {
                            EngineHelper.sendMessage("_InlineAdsClosed");
                        }

                        public void bannerPresentationFailed(String placement) {
                            EngineHelper.sendMessage("_InlineAdsPresentationFailed");
                        }

                        public void bannerClicked(String placement) {
                            EngineHelper.sendMessage("_InlineAdsClicked");
                        }
                    });

                    mO7adsManager.setupAdProviders();
                } else {
                    // On the AdManager path, providers are reconfigured only while ads are
                    // enabled.
                    if (adsEnabled) {
                        setupAdProviders();
                    }
                }
            });

        };
    }

    /**
     * Runs on the UI thread. While the activity is paused, the engine is told the dialog was
     * cancelled and nothing is shown.
     */
    @EngineCallback
    public void startShowingInterstitialAd() {
        EngineHelper.runOnUiThreadCustom(() -> {
            Logger.debug(TAG, "startShowingInterstitial()");
            if (null != activity) {
                if (activityPaused) {
                    EngineHelper.sendMessage("_NativeDialogCancelled", "");
                    return;
                }
            }

            boolean interstitialCallbackNeeded = false;
            if (O7AdsManager.USE_O7_ADS_LIBRARY) {
                // On the O7 path, the show call is made even when ads are disabled; the check
                // below still sends the cancel message in that case.
                mO7adsManager.showInterstitial(activity);
                Logger.debug(TAG, "startShowingInterstitial()");
            } else {
                boolean willBeShown = getInterstitial().showAd();
                Logger.debug(TAG, "startShowingInterstitial(): will be shown: %s", willBeShown);
                interstitialCallbackNeeded = willBeShown;
            }

            // Make sure to send _NativeDialogCancelled when no interstitial will be shown...
            if (!adsEnabled || (!O7AdsManager.USE_O7_ADS_LIBRARY && !interstitialCallbackNeeded)) {
                EngineHelper.sendMessage("_NativeDialogCancelled", "");
            }
        });
    }

    @EngineCallback
    public void onNativeAdLoadFail(String placement, String adType, String errormsg) {
        // These native ad callbacks act only while ads are enabled and only for the NativeAdBanner
        // type; other types are ignored.
        if (isGameAdsEnable) {
            if ("NativeAdBanner".equals(adType)) {
                mO7adsManager.inlineBannerShowFailed(placement, errormsg);
            }
        }
    }

    @EngineCallback
    public void startFetchingNativeAd(String placement, String adType) {
        if (isGameAdsEnable) {
            if ("NativeAdBanner".equals(adType)) {
                mO7adsManager.startFetchInlineBanner(placement);
            }
        }
    }

    @EngineCallback
    public void onNativeAdShow(String placement, String adType) {
        if (isGameAdsEnable) {
            if ("NativeAdBanner".equals(adType)) {
                mO7adsManager.inlineBannerShow(placement);
            }
        }
    }

    @EngineCallback
    public void onNativeAdClick(String placement, String adType) {
        if (isGameAdsEnable) {
            if ("NativeAdBanner".equals(adType)) {
                mO7adsManager.inlineBannerClicked(placement);
            }
        }
    }

    @EngineCallback
    public void onNativeAdHide(String placement, String adType, String reason) {
        if (isGameAdsEnable) {
            // Only the reasons "close" and "disappear" are forwarded; any other reason is dropped.
            if ("NativeAdBanner".equals(adType) && "close".equals(reason)) {
                mO7adsManager.inlineBannerClosed(placement);
            } else if ("NativeAdBanner".equals(adType) && "disappear".equals(reason)) {
                mO7adsManager.inlineBannerDisappeared(placement);
            }
        }
    }

    @Override
    public void onEvent(int eventId, Object data) {
        switch (eventId) {
            // activity resumed
            case CommonEvents.MAIN_ACTIVITY_ON_RESUME:
                // Cleared first, so resumeAds below passes its paused check.
                activityPaused = false;

                if (clipsAndOffersSetupDone) {
                    if (adSetupDone) {
                        resumeAds();
                        if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
                            getInterstitial().onResume(activity);
                        }
                    }
                    if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
                        w3iSessionManager.onResume();
                        clipManager.onResume();
                        Offers.onResume();
                    }
                    onResume();
                } else {
                    // Queued because nothing is set up yet; setupAll replays it.
                    preSetupEvents.add(new EventPair(eventId, data));
                }

                // Runs on every resume, whether or not setup is done.
                showDebugBtns();
                break;

            // activity started
            case CommonEvents.MAIN_ACTIVITY_ON_START:
                // Queued in the same way as resume. Stop and destroy events that arrive before
                // setup are not queued.
                if (clipsAndOffersSetupDone) {
                    if (adSetupDone) {
                        if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
                            getInterstitial().onStart(activity);
                        }
                    }
                } else {
                    preSetupEvents.add(new EventPair(eventId, data));
                }
                break;

            // activity stopped
            case CommonEvents.MAIN_ACTIVITY_ON_STOP:
                if (adSetupDone) {
                    if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
                        getInterstitial().onStop(activity);
                    }
                }
                break;

            // activity destroyed
            case CommonEvents.MAIN_ACTIVITY_ON_DESTROY:
                if (adSetupDone) {
                    if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
                        getInterstitial().onDestroy(activity);
                    }
                }
                break;

            // activity paused
            case CommonEvents.MAIN_ACTIVITY_ON_PAUSE:
                // Set before pauseAds, whose null-AdManager check requires the activity to be
                // paused.
                activityPaused = true;

                if (adSetupDone) {
                    pauseAds();
                    if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
                        getInterstitial().onPause(activity);
                        getInterstitial().hideAd();
                    }

                }
                // The session and clips are paused even when ad setup has not run.
                if (clipsAndOffersSetupDone && !O7AdsManager.USE_O7_ADS_LIBRARY) {
                    w3iSessionManager.onPause();
                    clipManager.onPause();
                }

                // Runs on every pause, whether or not setup is done.
                onPause();
                break;
        }
    }

    /**
     * The flag is inverted for the APIs that take an enabled status. AgeGateInfo is updated on
     * both paths.
     */
    @EngineCallback
    public void setAdTrackingDisabled(boolean disable) {
        Logger.debug(TAG, "setAdtrackingStatus:setAdTrackingDisabled = %s", disable);
        if (O7AdsManager.USE_O7_ADS_LIBRARY) {
            mO7adsManager.setAdTrackingEnabledStatus(!disable);
        } else if (adManager != null) {
            AdManager.setAdTrackingDisabled(disable);
        }
        AgeGateInfo.setAdTrackingEnabledStatus(!disable, activity.getApplicationContext());
    }

    public EngineAdManagerCallback getAdManagerCallback() {
        return adManagerCallback;
    }

    /**
     * Reruns ClipManager setup, but only on the AdManager path and after the first setup has
     * completed.
     */
    public void setupClips() {
        if (clipsAndOffersSetupDone && !O7AdsManager.USE_O7_ADS_LIBRARY) {
            clipManager.setup();
        }
    }

    /**
     * Stored for later setupAdManager calls, and pushed at once to an AdManager that already
     * exists.
     */
    public void setEventTracker(EventTracker eventTracker) {
        this.eventTracker = eventTracker;
        if (adManager != null) {
            adManager.setEventTracker(eventTracker);
        }
    }

    public void resetPostitialRetrieved() {
        nPostitialRetrieved = 0;
    }

    public void incPostitialRetrieved() {
        ++nPostitialRetrieved;
    }

    @EngineCallback
    public boolean isPostitialReady() {
        // Ready once at least one postitial has been retrieved since the last reset.
        boolean ready = nPostitialRetrieved > 0;
        Logger.debug("==330==", "isPostitialReady: %s", ready);
        return ready;
    }

    /**
     * A custom quit ad takes precedence. Otherwise, in compliant mode, the user is sent to the
     * home screen and true is returned, so the caller treats the quit as handled. In all other
     * cases it returns false.
     */
    @EngineCallback
    public boolean quitWithPostitial() {
        if (adManagerCallback.quitWithCustomAd()) {
            return true;
        }

        Logger.debug("==800==", "beAndroidCompliant = %s", O7Postitial.beAndroidCompliant);

        if (O7Postitial.beAndroidCompliant) {
            EngineHelper.runOnUiThreadCustom(new Runnable() {
                public void run() {
                    activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent
                            .CATEGORY_HOME));
                }
            });

            return true;
        }

        return false;
    }
    //----------------------------------------
    // show dev btns

    private void showDebugBtns() {
        // Only in debug mode. The three buttons fetch and show an interstitial, open settings and
        // log the stored state history, and load and show a video clip.
        if (!getAdManagerCallback().isInDebugMode()) {
            Logger.debug(TAG, "[showDebugBtns]: returning, not in debug mode");
            return;
        }
        Logger.debug(TAG, "[showDebugBtns]: showing Debug bts, as debug mode is on");

        AdsDebugUiUtils.showDebugBtns(v -> {
                    fetchInterstitial();
                    startShowingInterstitialAd();
                },
                v -> {
                    activity.showSettingsActivity();
                    // Reads "StateHistory" from the preferences file named after the package plus
                    // ".v2.playerprefs", falling back to "noData".
                    Logger.debug("stateHistory", activity.getSharedPreferences(activity
                            .getPackageName() + ".v2.playerprefs", 0).getString("StateHistory", "noData"));
                },
                v -> {
                    startLoadingVideoClip();
                    startShowingVideoClip();
                }, getAdManagerCallback());
    }

    @EngineCallback
    public void setAdProvider(int adTypeInt, final String providerName) {
        // An unknown integer maps to null; it is logged and the call returns.
        final EngineAdManager.AdType type = EngineAdManager.AdType.getTypeFromInt(adTypeInt);
        Logger.debug(TAG, "setAdProvider: adType = %s, type = %s, provider = %s", adTypeInt, type,
                providerName);

        if (type == null) {
            Logger.error(TAG, "No ad type found for adType = %s", adTypeInt);
            return;
        }

        switch (type) {
            case banner:
                AutomaticTesting.setSelectedBannerProvider(providerName);
                break;
            case interstitial:
                AutomaticTesting.setSelectedInterstitialProvider(providerName);
                break;
            // Video providers are stored through the same setter as interstitial providers.
            case video:
                AutomaticTesting.setSelectedInterstitialProvider(providerName);
                break;
            default:
                Logger.error(TAG, "No ad type found for adType = %s", adTypeInt);
        }
    }

    /**
     * Returns {"adProviders":[...]} for the type's provider list. For example, type 1 with
     * providers p1 and p2 gives {"adProviders":["p1","p2"]}. Returns null for an unknown type or
     * when the JSON cannot be built.
     */
    @EngineCallback
    public String getAdProviders(int adTypeInt) {
        final EngineAdManager.AdType type = EngineAdManager.AdType.getTypeFromInt(adTypeInt);
        Logger.debug(TAG, "getAdProviders: adType = %s, type = %s", adTypeInt, type);
        if (type == null) {
            Logger.error(TAG, "No ad type found for adType = %s", adTypeInt);
            return null;
        }
        String[] providers;
        switch (type) {
            case banner:
                providers = AdManager.availableProviders;
                break;
            case interstitial:
                providers = Interstitial.getAvailableProviders();
                break;
            case video:
                providers = ClipManager.getAvailableProviders();
                break;
            default:
                Logger.error(TAG, "No ad type found for adType = %s", adTypeInt);
                return null;
        }

        try {
            final JSONObject obj = new JSONObject();
            final JSONArray jArray = new JSONArray();
            for (String provider : providers) {
                jArray.put(provider);
            }
            obj.put("adProviders", jArray);
            String json = obj.toString();
            Logger.info(TAG, "getAdProviders: json = %s", json);

            return json;
        } catch (JSONException e) {
            Logger.error(TAG, "getAdProviders: couldn't generate JSON", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwards the event to the engine as _AdShown with {"adType":n,"provider":name}; nothing is
     * sent if building the JSON fails.
     */
    @EngineCallback
    public void adShown(int adTypeInt, String providerName) {
        Logger.debug(TAG, "adShown: adType = %s, name = %s", adTypeInt, providerName);

        try {
            final JSONObject obj = new JSONObject();
            obj.put("adType", adTypeInt);
            obj.put("provider", providerName);
            Logger.info(TAG, "adShown: json = %s", obj);
            EngineHelper.sendMessage("_AdShown", obj.toString());
        } catch (JSONException e) {
            Logger.error(TAG, "adShown: couldn't generate JSON", e);
            e.printStackTrace();
        }
    }

    /**
     * Each of the three native ad events is forwarded only when the activity has a publisher;
     * otherwise it does nothing.
     */
    public void nativeAdLoaded(String adJSONData) {
        if (activity.getBee7Publisher() != null)
            activity.getBee7Publisher().nativeAdLoaded(adJSONData);
    }

    public void nativeAdLoadFail() {
        if (activity.getBee7Publisher() != null)
            activity.getBee7Publisher().nativeAdLoadFail();
    }

    public void nativeAdClosed() {
        if (activity.getBee7Publisher() != null)
            activity.getBee7Publisher().nativeAdClosed();
    }

    /**
     * The native ad calls delegate to the O7 manager. When it is absent, they do nothing or return
     * false.
     */
    public void fetchNativeAd(Activity activity) {
        if (mO7adsManager != null) {
            mO7adsManager.fetchNativeAd(activity);
        }
    }

    public boolean isNativeAdLoaded() {
        if (mO7adsManager != null) {
            return mO7adsManager.isNativeAdLoaded();
        } else {
            return false;
        }
    }

    public boolean showNativeAd(Activity activity, Map<String, View> views, Map<String,
            Object> configuration) {
        if (mO7adsManager != null) {
            return mO7adsManager.showNativeAd(activity, views, configuration);
        } else {
            return false;
        }
    }

    public void closeNativeAd() {
        if (mO7adsManager != null) {
            mO7adsManager.closeNativeAd();
        }
    }

    /**
     * Uses the same O7 showBanners call as the main banner, but with the caller's wrapper view,
     * and it does not check adsEnabled or the library flag.
     */
    public void showGameWallBanner(FrameLayout wrapperView) {
        if (mO7adsManager != null) {
            mO7adsManager.showBanners(activity, wrapperView);
        }
    }

    public void hideGameWallBanner() {
        if (mO7adsManager != null) {
            mO7adsManager.hideBanners();
        }
    }

    /**
     * A synchronized counter shared by the engine caller, the UI thread and the clip worker
     * thread. A value above zero means a showClip call has not finished yet.
     */
    private static class ClipMonitor {
        private int nClipShown;

        private synchronized void enterShowClipCall() {
            ++nClipShown;
            Logger.debug("==456==", "+ nClipShown = %s", nClipShown);
        }

        private synchronized void exitShowClipCall() {
            --nClipShown;
            Logger.debug("==456==", "- nClipShown = %s", nClipShown);
        }

        private synchronized boolean isInShowClipCall() {
            Logger.debug("==456==", "  nClipShown > 0 ? %s", (nClipShown > 0));
            return nClipShown > 0;
        }
    }

    /**
     * The integers are the codes the engine passes to setAdProvider, getAdProviders and adShown.
     */
    public enum AdType {
        banner(0),
        interstitial(1),
        video(2);

        private int adType;

        AdType(int adType) {
            this.adType = adType;
        }

        public int getAdType() {
            return adType;
        }

        /**
         * Linear search over the three constants. A code with no match, such as 3, returns null.
         */
        public static EngineAdManager.AdType getTypeFromInt(int adTypeInt) {
            for (EngineAdManager.AdType type : EngineAdManager.AdType.values()) {
                if (type.getAdType() == adTypeInt) {
                    return type;
                }
            }

            return null; // Not found
        }
    }
}
