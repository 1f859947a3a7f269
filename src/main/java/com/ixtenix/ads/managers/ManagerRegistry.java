/*
 * Builds one ad manager per ad type, each paired with its own waterfall selector and event
 * handler, and keeps them in a map keyed by ad type. Callers use the map to fetch a manager, and
 * the lifecycle, debug and test settings are passed on to every manager through it. All selectors
 * and managers share a single UI handler, while each manager also gets a handler of its own. A
 * separate interstitial fetch manager is built up front, but it is only initialized and attached
 * to the interstitial manager when the grid calls setupAdProviders.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adapters.SoomlaManager;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.events.BannerEventHandler;
import com.ixtenix.ads.events.InlineBannerEventHandler;
import com.ixtenix.ads.events.NativeEventHandler;
import com.ixtenix.ads.events.NonRewardedEventHandler;
import com.ixtenix.ads.events.RewardedEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.selectors.BannerWaterfallAdSelector;
import com.ixtenix.ads.selectors.InlineBannerWaterfallAdSelector;
import com.ixtenix.ads.selectors.NativeAdWaterfallAdSelector;
import com.ixtenix.ads.selectors.NonRewardedWaterfallAdSelector;
import com.ixtenix.ads.selectors.RewardedWaterfallAdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ManagerRegistry implements GridManager.AdProvidersCallback {

    private static final String TAG = Logger.createTag(ManagerRegistry.class);

    /**
     * Holds five entries after construction. HashMap iteration order is unspecified, so the loops
     * below visit the managers in no fixed order.
     */
    private final Map<O7AdType, CommonAdManager> mManagerRegistry;
    /**
     * Assigned in the constructor with the config read at that time, then initialized again during
     * setupAdProviders.
     */
    private InterstitialFetchManager mInterstitialFetchManager;
    private AgeGateInfo mAgeGateInfo;

    public ManagerRegistry(
            Activity activity,
            ConfigurationParser configParser,
            AdProvidersRegistry registry,
            DeviceSizeProvider deviceSizeProvider,
            O7EventLogger o7EventLogger,
            AgeGateInfo ageGateInfo,
            AdSummaryEventHandler summaryEventHandler) {

        mManagerRegistry = new HashMap<>();

        // This one UI handler is passed to every selector and every manager, so their UI-side work
        // goes through the same queue.
        Handler managersHandler = HandlerFactory.createUiHandler();

        mAgeGateInfo = ageGateInfo;

        // Read once here only to build the fetch manager. setupAdProviders later reads the
        // interstitial config again through the interstitial manager's parser.
        InterstitialConfig interstitialConfig = configParser.getConfig(InterstitialConfig.class);
        mInterstitialFetchManager = new InterstitialFetchManager(interstitialConfig, activity);

        // Each event handler instance is given to both the selector and the manager of the same ad
        // type, so both report through one shared handler.
        NonRewardedEventHandler nonRewardedEventHandler = new NonRewardedEventHandler(o7EventLogger);
        RewardedEventHandler rewardedEventHandler = new RewardedEventHandler(o7EventLogger);
        BannerEventHandler bannerEventHandler = new BannerEventHandler(o7EventLogger);
        NativeEventHandler nativeEventHandler = new NativeEventHandler(o7EventLogger);
        InlineBannerEventHandler inlineBannerEventHandler = new InlineBannerEventHandler(o7EventLogger);

        RewardedWaterfallAdSelector rewardedAdSelector = new RewardedWaterfallAdSelector(
                managersHandler, activity, mAgeGateInfo, rewardedEventHandler);

        NonRewardedWaterfallAdSelector nonRewardedAdSelector = new NonRewardedWaterfallAdSelector(
                managersHandler, activity, mAgeGateInfo, nonRewardedEventHandler);

        BannerWaterfallAdSelector bannerAdSelector = new BannerWaterfallAdSelector(
                managersHandler, activity, mAgeGateInfo, bannerEventHandler);

        NativeAdWaterfallAdSelector nativeAdWaterfallAdSelector = new NativeAdWaterfallAdSelector(
                managersHandler, activity, mAgeGateInfo, nativeEventHandler);

        InlineBannerWaterfallAdSelector inlineBannerWaterfallAdSelector = new InlineBannerWaterfallAdSelector(
                managersHandler, activity, mAgeGateInfo, inlineBannerEventHandler);

        // Besides the shared UI handler, each manager gets a second handler from createHandler,
        // keyed by its own class.
        NonRewardedAdManager nonRewardedAdManager = new NonRewardedAdManager(activity, configParser, nonRewardedAdSelector, registry,
                managersHandler, HandlerFactory.createHandler(NonRewardedAdManager.class), deviceSizeProvider, nonRewardedEventHandler, summaryEventHandler);

        RewardedAdManager rewardedAdManager = new RewardedAdManager(activity, configParser, rewardedAdSelector, registry,
                managersHandler, HandlerFactory.createHandler(RewardedAdManager.class), deviceSizeProvider, rewardedEventHandler, summaryEventHandler);

        BannerAdManager bannerAdManager = new BannerAdManager(activity, configParser, bannerAdSelector, registry,
                managersHandler, HandlerFactory.createHandler(BannerAdManager.class), deviceSizeProvider, bannerEventHandler, summaryEventHandler);

        NativeAdManager nativeAdManager = new NativeAdManager(activity, configParser, nativeAdWaterfallAdSelector, registry,
                managersHandler, HandlerFactory.createHandler(NativeAdManager.class), deviceSizeProvider, nativeEventHandler, summaryEventHandler);

        InlineBannerAdManager inlineBannerAdManager = new InlineBannerAdManager(activity, configParser, inlineBannerWaterfallAdSelector, registry,
                managersHandler, HandlerFactory.createHandler(InlineBannerAdManager.class), deviceSizeProvider, inlineBannerEventHandler, summaryEventHandler);

        // INTERSTITIAL must map to the NonRewardedAdManager, because setupAdProviders looks up
        // this key to wire the fetch manager onto that same manager.
        mManagerRegistry.put(O7AdType.BANNER, bannerAdManager);
        mManagerRegistry.put(O7AdType.INTERSTITIAL, nonRewardedAdManager);
        mManagerRegistry.put(O7AdType.REWARDED, rewardedAdManager);
        mManagerRegistry.put(O7AdType.NATIVE_AD, nativeAdManager);
        mManagerRegistry.put(O7AdType.GAME_AD_INLINE_BANNER, inlineBannerAdManager);
    }

    public void onResume(Activity activity) {
        // Resumes all managers first and the interstitial fetch manager last. onPause follows the
        // same order.
        for (CommonAdManager adManager : mManagerRegistry.values()) {
            adManager.onResume(activity);
        }

        if (mInterstitialFetchManager != null) {
            mInterstitialFetchManager.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (CommonAdManager adManager : mManagerRegistry.values()) {
            adManager.onPause(activity);
        }

        if (mInterstitialFetchManager != null) {
            mInterstitialFetchManager.onPause(activity);
        }
    }

    /**
     * Only the managers in the map receive this flag; the interstitial fetch manager is not
     * updated.
     */
    public void setDebugMode(boolean debugMode) {
        for (CommonAdManager adManager : mManagerRegistry.values()) {
            adManager.setDebugMode(debugMode);
        }
    }

    /**
     * Like setDebugMode, this reaches only the five managers in the map.
     */
    public void setTestMode(boolean testMode) {
        for (CommonAdManager adManager : mManagerRegistry.values()) {
            adManager.setTestMode(testMode);
        }
    }

    public AgeGateInfo getAgeGateInfo() {
        return mAgeGateInfo;
    }

    /**
     * Returns null for any ad type outside the five keys registered in the constructor.
     */
    public CommonAdManager getAdManager(O7AdType o7AdType) {
        return mManagerRegistry.get(o7AdType);
    }

    // callback

    @Override
    public void setupAdProviders(String deviceId, boolean overrideTestMode) {
        Logger.debug(TAG, "Grid called setupAdProviders() callback");
        // Each manager is set up in turn, with extra steps placed before or after setup depending
        // on the manager's class.
        for (CommonAdManager adManager : mManagerRegistry.values()) {

            // Soomla is started before the banner manager sets up its providers. The cast assumes
            // the banner manager's config is a BannerConfig, and a ClassCastException would result
            // otherwise.
            if(adManager instanceof BannerAdManager) {
                SoomlaManager.initSoomlaIfSetInGrid(
                        adManager.getActivity(),
                        (BannerConfig)adManager.getManagerConfig());
            }

            adManager.setupAdProviders();

            // Runs only after the non-rewarded manager has set up its providers, so the fetch
            // manager is initialized against a manager that is already set up.
            if (adManager instanceof NonRewardedAdManager) {

                mInterstitialFetchManager.initialize(adManager.getConfigurationParser()
                        .getConfig(InterstitialConfig.class));

                // The lookup returns the same object as adManager, because INTERSTITIAL was mapped
                // to the NonRewardedAdManager. That manager then reports back to the fetch manager
                // through this internal callback.
                mManagerRegistry.get(O7AdType.INTERSTITIAL)
                        .setInternalCallback(mInterstitialFetchManager);
            }
        }
    }

    /**
     * Returns the instance created in the constructor; it has been initialized with config only
     * after setupAdProviders has run.
     */
    public InterstitialFetchManager getInterstitialFetchManager() {
        return mInterstitialFetchManager;
    }
}
