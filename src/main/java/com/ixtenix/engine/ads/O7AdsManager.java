/*
 * Keeps one slot per ad type, holding the grid's provider list, a cursor into it and the ad
 * currently loaded. setupAdProviders rebuilds every list from the stored grid. fetch walks a list
 * through fetchNext, and each adapter's answer comes back through adapterListener, which either
 * records and reports the loaded ad or moves on to the next provider. Closing or clearing an ad
 * empties its slot, so the next fetch loads a new one. onCreate must set the activity before setup
 * or any fetch, because both use it.
 */
package com.ixtenix.engine.ads;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.BannerAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.nativeads.GameAdsInfo;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.BaiduAdProvider;
import com.ixtenix.talkingfriends.ad.adapter.DuokuBannerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The game's side of the O7 ads library. When the grid arrives it registers the Baidu (Duoku)
 * adapters and takes, for each ad type, the providers the grid's "ads" section names, in the
 * grid's order (a provider picked in the settings goes alone). A fetch asks ChinaAdLimit first and
 * then tries the providers in turn until one loads. What the ads do goes to the engine through
 * EngineAdManager and its callback.
 */
public class O7AdsManager {

    public static final boolean USE_O7_ADS_LIBRARY = true;

    private static final String TAG = Logger.createTag(O7AdsManager.class);
    /**
     * The standard banner height in dp, which getBannerHeightInPx turns into pixels.
     */
    private static final int BANNER_HEIGHT_DP = 50;

    /**
     * The constructor fills this for all five ad types, so slots.get never returns null.
     */
    private final Map<O7AdType, AdSlot> slots = new EnumMap<>(O7AdType.class);
    private EngineHelper activity;
    /**
     * setIsLegacyAdsProviderForced sets this. setupAdProviders then registers the legacy providers
     * once, guarded by providersRegistered, however often the grid arrives.
     */
    private boolean legacyAdsProviderForced;
    private boolean providersRegistered;
    private InlineBannerCallback inlineBannerCallback;
    /**
     * Loaded banners go in here. hideBanners sets it to null, and a banner that loads after that
     * is not attached.
     */
    private FrameLayout bannerWrapper;
    /**
     * The placement from the last startFetchInlineBanner call, reported with the inline banner's
     * load and presentation.
     */
    private String inlinePlacement;

    /**
     * One ad type: the providers the grid chose and the ad loaded from one of them.
     */
    private static class AdSlot {
        private final ChinaAdLimit.AdType limitType;
        private final List<BaseAdapter> choice = new ArrayList<>();
        /**
         * The index of the next provider to try. fetchNext advances it before fetching, so a
         * failure carries on with the provider after it.
         */
        private int next;
        /**
         * Later fetches and shows reuse this until a close, a failure of this same adapter or an
         * explicit clear empties it.
         */
        private BaseAdapter loaded;

        private AdSlot(ChinaAdLimit.AdType limitType) {
            this.limitType = limitType;
        }
    }

    /**
     * The shape of the stored grid JSON: "ads" maps a lowercased ad-type name to its providers in
     * grid order.
     */
    private static class GridAds implements NonObfuscatable {
        public Map<String, List<GridProvider>> ads;
    }

    private static class GridProvider implements NonObfuscatable {
        /**
         * provider is compared with each adapter's grid name, and params become that adapter's
         * GridParams.
         */
        public String provider;
        public Map<String, Object> params;
    }

    public O7AdsManager() {
        slots.put(O7AdType.BANNER, new AdSlot(ChinaAdLimit.AdType.ChinaBanner));
        slots.put(O7AdType.INTERSTITIAL, new AdSlot(ChinaAdLimit.AdType.ChinaInterstitial));
        slots.put(O7AdType.REWARDED, new AdSlot(ChinaAdLimit.AdType.ChinaUnity));
        // Native ads and inline banners share one limit type but keep separate slots and loaded
        // ads.
        slots.put(O7AdType.NATIVE_AD, new AdSlot(ChinaAdLimit.AdType.ChinaNativeInterstitial));
        slots.put(O7AdType.GAME_AD_INLINE_BANNER, new AdSlot(ChinaAdLimit.AdType.ChinaNativeInterstitial));
    }

    public void onCreate(EngineHelper activity, EventTracker eventTracker) {
        this.activity = activity;
    }

    public void onResume(Activity activity) {
        Logger.debug(TAG, "onResume");
    }

    public void onPause(Activity activity) {
        Logger.debug(TAG, "onPause");
    }

    /**
     * The providers come from the legacy provider registration (BaiduAdProvider).
     */
    public void setIsLegacyAdsProviderForced() {
        legacyAdsProviderForced = true;
    }

    public void setInlineBannerCallback(InlineBannerCallback callback) {
        inlineBannerCallback = callback;
    }

    public void setupAdProviders() {
        // The map starts empty, so a missing, unreadable or ad-less grid clears every type's
        // choice.
        Map<String, List<GridProvider>> ads = Collections.emptyMap();
        try {
            GridAds grid = Util.JSONToObj(activity, "jsonResponse", GridAds.class);
            if (grid != null && grid.ads != null) {
                ads = grid.ads;
            }
        } catch (IOException e) {
            Logger.error(TAG, "Cannot read the grid's ads", e);
        }

        if (legacyAdsProviderForced && !providersRegistered) {
            BaiduAdProvider provider = new BaiduAdProvider();
            // setAdType learns which of the banner, interstitial and rewarded sections the grid
            // has. For example, a grid with only "banner" passes true, false, false.
            provider.setAdType(ads.containsKey(key(O7AdType.BANNER)), ads.containsKey(key(O7AdType.INTERSTITIAL)),
                    ads.containsKey(key(O7AdType.REWARDED)));
            provider.register(activity);
            providersRegistered = true;
        }

        for (O7AdType type : O7AdType.values()) {
            AdSlot slot = slots.get(type);
            // The choice is cleared before it is rebuilt, but slot.loaded is left as it is.
            slot.choice.clear();
            List<GridProvider> providers = ads.get(key(type));
            String selected = AdsPreferenceUtil.getSelectedProvider(activity, type);
            for (GridProvider gridProvider : providers == null ? Collections.<GridProvider>emptyList() : providers) {
                BaseAdapter adapter = findAdapter(type, gridProvider.provider);
                // Providers with no registered adapter are skipped. When a provider is picked in
                // the settings, every other provider is skipped too. For example, grid [a, b] with
                // b picked gives the choice [b], and with c picked the choice is empty.
                if (adapter == null || (selected != null && !selected.equals(gridProvider.provider))) {
                    continue;
                }
                try {
                    // Null params become an empty map. Params that fail to convert drop only this
                    // provider.
                    adapter.setGridParams(gridProvider.params == null ? Collections.<String, Object>emptyMap()
                            : gridProvider.params);
                } catch (IOException e) {
                    Logger.error(TAG, "Bad grid parameters for %s", adapter, e);
                    continue;
                }
                // Each kept adapter reports to the shared adapterListener.
                adapter.setListener(adapterListener);
                adapter.setup(activity);
                slot.choice.add(adapter);
            }
            Logger.debug(TAG, "%s providers: %s", type, slot.choice);
        }
    }

    private static String key(O7AdType type) {
        // For example, GAME_AD_INLINE_BANNER gives "game_ad_inline_banner". The US locale makes
        // the lowercasing the same whatever the device's language.
        return type.name().toLowerCase(Locale.US);
    }

    private BaseAdapter findAdapter(O7AdType type, String gridName) {
        // Returns the first registered adapter with the same type and grid name. When none
        // matches, it logs a warning and returns null.
        for (BaseAdapter adapter : O7Ads.getAdapters(activity)) {
            if (adapter.getAdType() == type && adapter.getGridName().equals(gridName)) {
                return adapter;
            }
        }
        Logger.warning(TAG, "No %s adapter for provider %s", type, gridName);
        return null;
    }

    private void fetch(O7AdType type) {
        AdSlot slot = slots.get(type);
        // An ad still held is reported again at once, without asking the limit or any provider.
        if (slot.loaded != null) {
            adLoaded(slot.loaded);
            return;
        }
        // When the limit refuses, the type fails at once and no provider is tried.
        if (!ChinaAdLimit.Init(activity).isFetchAd(slot.limitType)) {
            Logger.debug(TAG, "%s fetch not allowed by the China ad limit", type);
            adFailed(type);
            return;
        }
        // Each fresh fetch starts again from the first provider in grid order.
        slot.next = 0;
        fetchNext(type);
    }

    private void fetchNext(O7AdType type) {
        AdSlot slot = slots.get(type);
        // With the choice [a, b]: next is 0, so a is fetched and next becomes 1. If a fails, b is
        // fetched and next becomes 2. If b fails, 2 >= 2 and the type fails. An empty choice fails
        // at once.
        if (slot.next >= slot.choice.size()) {
            Logger.debug(TAG, "No %s ad from %s", type, slot.choice);
            adFailed(type);
            return;
        }
        slot.choice.get(slot.next++).fetch(activity);
    }

    private final BaseAdapter.Listener adapterListener = new BaseAdapter.Listener() {
        @Override
        public void onAdLoaded(BaseAdapter<?> adapter) {
            Logger.debug(TAG, "Loaded %s", adapter);
            // The ad is stored before it is reported, so a check such as isNativeAdLoaded made
            // while handling the report already sees it.
            slots.get(adapter.getAdType()).loaded = adapter;
            adLoaded(adapter);
        }

        @Override
        public void onAdLoadFailed(BaseAdapter<?> adapter, O7LoadStatus status) {
            Logger.debug(TAG, "Failed %s: %s", adapter, status);
            AdSlot slot = slots.get(adapter.getAdType());
            // Only the failing adapter's own held ad is dropped; the walk then goes on from
            // slot.next.
            if (slot.loaded == adapter) {
                slot.loaded = null;
            }
            fetchNext(adapter.getAdType());
        }

        @Override
        public void onAdShown(BaseAdapter<?> adapter) {
            Logger.debug(TAG, "Shown %s", adapter);
            // Among the ad types, only the inline banner reports being shown.
            if (adapter.getAdType() == O7AdType.GAME_AD_INLINE_BANNER && inlineBannerCallback != null) {
                inlineBannerCallback.bannerPresented(inlinePlacement);
            }
        }

        @Override
        public void onAdClosed(BaseAdapter<?> adapter, boolean rewarded) {
            Logger.debug(TAG, "Closed %s, rewarded: %s", adapter, rewarded);
            // The slot is cleared for every type, so the next fetch asks the providers again.
            slots.get(adapter.getAdType()).loaded = null;
            switch (adapter.getAdType()) {
                case INTERSTITIAL:
                    activity.getAdManager().getAdManagerCallback().interstitialWasClosed();
                    break;
                case REWARDED:
                    // The reward is given only when the adapter says it was earned, with the
                    // adapter's grid name and the ad manager's clip amount.
                    if (rewarded) {
                        activity.getAdManager().getAdManagerCallback().gotClipPoints(adapter.getGridName(),
                                activity.getAdManager().getClipAmount());
                    }
                    break;
                case NATIVE_AD:
                    activity.getAdManager().nativeAdClosed();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAdClicked(BaseAdapter<?> adapter) {
            Logger.debug(TAG, "Clicked %s", adapter);
        }
    };

    private void adLoaded(BaseAdapter adapter) {
        switch (adapter.getAdType()) {
            case BANNER:
                // A banner is placed only while a wrapper is set: the old views are removed, then
                // the adapter's view is added and shown. Every banner adapter must be a
                // BannerAdapter for this cast to work.
                if (bannerWrapper != null) {
                    bannerWrapper.removeAllViews();
                    bannerWrapper.addView(((BannerAdapter) adapter).getView());
                    adapter.show(activity);
                }
                break;
            case INTERSTITIAL:
                activity.getAdManager().getAdManagerCallback().interstitialLoaded();
                break;
            case REWARDED:
                activity.getAdManager().getAdManagerCallback().clipLoaded(adapter.getGridName());
                break;
            case NATIVE_AD:
                // The native ad reaches the ad manager as JSON text holding its provider and
                // placement id.
                activity.getAdManager().nativeAdLoaded(
                        new GameAdsInfo(adapter.getGridName(), adapter.getPlacementId()).toJson().toString());
                break;
            case GAME_AD_INLINE_BANNER:
                // The inline banner reports the placement stored by startFetchInlineBanner, not
                // the adapter's placement id.
                activity.getAdManager().sendAdInfoToGame(new GameAdsInfo(adapter.getGridName(), inlinePlacement));
                if (inlineBannerCallback != null) {
                    inlineBannerCallback.bannerLoaded();
                }
                break;
        }
    }

    private void adFailed(O7AdType type) {
        // Banners and rewarded videos report no failure here; the other types tell the engine
        // side.
        switch (type) {
            case INTERSTITIAL:
                activity.getAdManager().getAdManagerCallback().interstitialWasNotShown();
                break;
            case NATIVE_AD:
                activity.getAdManager().nativeAdLoadFail();
                break;
            case GAME_AD_INLINE_BANNER:
                if (inlineBannerCallback != null) {
                    inlineBannerCallback.bannerLoadFailed();
                }
                break;
            default:
                break;
        }
    }

    private boolean showLoaded(O7AdType type) {
        BaseAdapter loaded = slots.get(type).loaded;
        if (loaded == null) {
            Logger.debug(TAG, "No %s ad loaded", type);
            return false;
        }
        // Showing does not clear the slot; it empties on close.
        loaded.show(activity);
        return true;
    }

    public void showBanners(Activity activity, FrameLayout wrapper) {
        // The wrapper is stored first, so adLoaded can attach even a held banner that is reported
        // at once.
        bannerWrapper = wrapper;
        fetch(O7AdType.BANNER);
    }

    /**
     * The Duoku banner is drawn outside the wrapper, so it is hidden through its adapter.
     */
    public void hideBanners() {
        if (bannerWrapper != null) {
            bannerWrapper.removeAllViews();
            // With the wrapper null, adLoaded leaves any banner that loads later unattached.
            bannerWrapper = null;
        }
        DuokuBannerAdapter.ShowBanner(false);
    }

    /**
     * The Duoku banner keeps the place its adapter gives it.
     */
    public void setBannerPosition(int position, Activity activity) {
        Logger.debug(TAG, "Banner position %s", position);
    }

    /**
     * The height of a standard banner.
     */
    public int getBannerHeightInPx(Activity activity) {
        // Turns the 50 dp standard banner height into pixels with the display's metrics.
        return Util.convertDpToPx(activity.getResources().getDisplayMetrics(), BANNER_HEIGHT_DP);
    }

    public void fetchInterstitial(Activity activity) {
        fetch(O7AdType.INTERSTITIAL);
    }

    /**
     * Shows a loaded interstitial only while the ad manager's callback allows interstitials.
     */
    public void showInterstitial(Activity activity) {
        // When the callback refuses, nothing is shown and nothing is reported.
        if (this.activity.getAdManager().getAdManagerCallback().canShowInterstitial()) {
            showLoaded(O7AdType.INTERSTITIAL);
        }
    }

    public void fetchRewarded(Activity activity) {
        fetch(O7AdType.REWARDED);
    }

    /**
     * With no video loaded, the engine is told that none will be shown.
     */
    public void showRewarded(Activity activity) {
        if (!showLoaded(O7AdType.REWARDED)) {
            // The engine gets "_NativeDialogCancelled" with an empty argument on NativeInterface.
            EngineHelper.sendMessage("_NativeDialogCancelled", "");
        }
    }

    public void fetchNativeAd(Activity activity) {
        fetch(O7AdType.NATIVE_AD);
    }

    public boolean isNativeAdLoaded() {
        // True while a native ad is held and not yet closed or cleared.
        return slots.get(O7AdType.NATIVE_AD).loaded != null;
    }

    public boolean showNativeAd(Activity activity, Map<String, View> views, Map<String, Object> configuration) {
        return showLoaded(O7AdType.NATIVE_AD);
    }

    public void closeNativeAd() {
        // Dropping the held ad makes the next fetchNativeAd load a new one.
        slots.get(O7AdType.NATIVE_AD).loaded = null;
    }

    public void startFetchInlineBanner(String placement) {
        // The placement is set before the fetch because adLoaded reads it, even for a held ad
        // reported at once. A later call overwrites it.
        inlinePlacement = placement;
        fetch(O7AdType.GAME_AD_INLINE_BANNER);
    }

    /**
     * The adapter reports the impression; with no ad loaded the presentation fails.
     */
    public void inlineBannerShow(String placement) {
        if (!showLoaded(O7AdType.GAME_AD_INLINE_BANNER) && inlineBannerCallback != null) {
            inlineBannerCallback.bannerPresentationFailed(placement);
        }
    }

    public void inlineBannerClicked(String placement) {
        if (inlineBannerCallback != null) {
            inlineBannerCallback.bannerClicked(placement);
        }
    }

    public void inlineBannerClosed(String placement) {
        // Clearing the slot makes the next inline fetch load a new ad.
        slots.get(O7AdType.GAME_AD_INLINE_BANNER).loaded = null;
        if (inlineBannerCallback != null) {
            inlineBannerCallback.bannerClosed(placement);
        }
    }

    public void inlineBannerDisappeared(String placement) {
        if (inlineBannerCallback != null) {
            inlineBannerCallback.bannerDisappeared(placement);
        }
    }

    public void inlineBannerShowFailed(String placement, String error) {
        // The error text is only logged; the callback gets just the placement.
        Logger.debug(TAG, "Inline banner %s not shown: %s", placement, error);
        if (inlineBannerCallback != null) {
            inlineBannerCallback.bannerPresentationFailed(placement);
        }
    }

    /**
     * The Duoku adapters take no tracking setting; the age gate keeps the status
     * (AgeGateInfo).
     */
    public void setAdTrackingEnabledStatus(boolean enabled) {
        Logger.debug(TAG, "Ad tracking enabled: %s", enabled);
    }
}
