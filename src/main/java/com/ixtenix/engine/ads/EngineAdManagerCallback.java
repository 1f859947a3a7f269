/*
 * Answers the ad library's callback queries for the engine and relays ad events to it. Most events
 * become messages sent through EngineHelper.sendMessage to the "NativeInterface" receiver.
 * Settings and ad state come from the EngineHelper activity and the EngineAdManager it wraps.
 * Postitial gating combines the ads-enabled flag, preference flags, the parsed "jsonResponse"
 * config, the interstitial's last-shown time and the "lastPostitialShown" timestamp that
 * postitialShown writes. Many interface methods are empty or return fixed values.
 */
package com.ixtenix.engine.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.R;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ActivityCallbacks;
import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.postitial.PostitialCallback;
import com.ixtenix.talkingfriends.clips.ClipProvider;
import com.ixtenix.talkingfriends.offers.OfferProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is used for providing application-specific variables to Ads.
 * Override methods to make ads work the way you want.
 */
public class EngineAdManagerCallback implements AdManager.AdManagerCallback, PostitialCallback, AdInterfaces.UnityAdManagerCallback {

	private static final String TAG = "EngineAdManagerCallback";

	protected EngineHelper activity;
	protected EngineAdManager mttAdManager;
	/**
	 * Back-press listeners, consulted in insertion order by onBackButtonPressed.
	 */
	private List<BaseAdManager.OnBackPressedListener> bpls = new ArrayList<BaseAdManager.OnBackPressedListener>();

	public EngineAdManagerCallback(EngineHelper activity, EngineAdManager mttAdManager) {
		super();
		this.activity = activity;
		this.mttAdManager = mttAdManager;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	@Override
	public boolean isInDebugMode() {
		return isInDebugMode(activity);
	}

	/**
	 * Static so that code without this callback can check the same flag. The release build ignores
	 * the stored "debugMode" preference.
	 */
	public static boolean isInDebugMode(Activity activity) {
		// Debug mode is never enabled for the release build
		if (AppConfig.getO7BuildType() == AppConfig.RELEASE) {
			return false;
		}

		// Reads the same preference file that getPreferencesName returns: the package name plus
		// "_preferences".
		SharedPreferences sp = activity.getSharedPreferences(getPreferencesName(activity), 0);
		return sp.getBoolean("debugMode", false);
	}

	@Override
	public void softResume() {
		// Showing ads again also resumes the activity through onInterstitialHide. softPause
		// mirrors this by hiding ads and pausing it.
		mttAdManager.showAds();
		onInterstitialHide();
	}

	@Override
	public void softPause() {
		mttAdManager.hideAds();
		onInterstitialShow();
	}

	@Override
	public void houseAdClicked() {
		String subType = "";

		// Sends an empty subtype, while onOfflineBannerAdPress sends the same message with one the
		// caller supplies.
		EngineHelper.sendMessage("NativeInterface", "_OnOfflineBannerAdPress", subType);
	}

	public void addOnBackPressedListener(BaseAdManager.OnBackPressedListener l) {
		bpls.add(l);
	}

	public void removeOnBackPressedListener(BaseAdManager.OnBackPressedListener l) {
		bpls.remove(l);
	}

	@Override
	public boolean useOffers() {
		return activity.getSettings().useOffers();
	}

	@Override
	public boolean canShowInterstitial() {
		// The resource flag is checked first, so interstitials stay off when it is false whatever
		// the ads-enabled state.
		boolean useInterstitials = activity.getResources().getBoolean(R.bool.useInterstitials);
		if (!useInterstitials) {
			return false;
		}
		return mttAdManager.isAdsEnabled();
	}

	@Override
	public boolean positionInKeywords(String position, Set<String> interstitialKeywords) {

		Logger.debug("==010==", "keywords = %s", interstitialKeywords);
		return interstitialKeywords.contains(position);
	}

	@Override
	public void setupBackground(boolean show) {
	}

	@Override
	public void removeOtherViews() {
	}

	@Override
	public void startDrawing() {
	}

	@Override
	public void stopDrawing() {
	}

	@Override
	public boolean wardrobeItemExists(String packageName) {
		return false;
	}

	@Override
	public void interstitialWasNotShown() {
		Logger.debug(ActivityCallbacks.TAG, "Interstitial was not shown");
		// Both not-shown and closed tell the engine no interstitial is ready until
		// interstitialLoaded sets the flag again.
		setInterstitialAdReady(false);
	}

	@Override
	public void interstitialWasClosed() {
		Logger.debug("EngineAdManagerCallback", "Interstitial was shown");
		setInterstitialAdReady(false);
	}

	@Override
	public int getExchangeRate(String itemId) {

		try {
			// Any failure while parsing or walking the config is caught and falls back to 0. That
			// includes a missing list, a null itemId or an empty items list.
			ExchangeRate rates = Util.JSONToObj(activity, "jsonResponse", ExchangeRate.class);
			for (ExchangeRate.ItemData datum : rates.iapuPacks) {
				// Pack ids match case-insensitively. Only the first item's amount from the first
				// matching pack is returned.
				if (!itemId.equalsIgnoreCase(datum.id)) continue;

				Logger.debug("==280==", "item = %s", datum);
				return datum.items.get(0).amount;
			}
		} catch (Exception e) {

		}

		return 0;
	}

	@Override
	public void gotClipPoints(ClipProvider clipProvider, int points) {
		gotClipPoints(clipProvider.getProviderID(), points);
	}

	public void gotClipPoints(String clipProviderID, int points) {
		JsonObject o = new JsonObject();
		o.addProperty(clipProviderID, points);
		EngineHelper.sendMessage("NativeInterface", "_OnVideoClipCompletion", o.toString());

		// After the completion message, the engine is resumed only for these three exact package
		// names.
		if (activity.getPackageName().equals("com.ixtenix.mytalkingtom.vivo")
				|| activity.getPackageName().contains("com.ixtenix.herodash.vivo")
				|| activity.getPackageName().equals("com.ixtenix.mytalkingangelafree.vivo")) {
			activity.resumeEngine();
		}
	}

	@Override
	public void clipLoaded(String providerID) {
		JsonObject o = new JsonObject();
		// Packs the clip amount, the canClipOnlyGiveGC flag and the provider id into one JSON
		// string for the engine.
		o.addProperty("amount", mttAdManager.getClipAmount());
		o.addProperty("canGiveOnlyGC", mttAdManager.canClipOnlyGiveGC());
		o.addProperty("providerId", providerID);
		String dataJ = o.toString();
		Logger.debug("==600==", "dataJ = %s", dataJ);
		EngineHelper.sendMessage("NativeInterface", "_SetVideoClipAvailable", dataJ);
	}

	@Override
	public String getPreferencesName() {
		return getPreferencesName(activity);
	}

	public static String getPreferencesName(Activity activity) {
		// Matches the file name the platform uses for an app's default shared preferences.
		return activity.getPackageName() + "_preferences";
	}

	@Override
	public String getAppName() {
		return null;
	}

	@Override
	public void gotPoints(OfferProvider offerProvider, int points) {
		Logger.debug("==220==", "offerProvider = %s, points = %s", offerProvider.getProviderID(), points);

		// Points below the provider's minimum are left unspent and not reported. Otherwise all of
		// them are spent before the engine is told, keyed by provider id.
		if (points >= offerProvider.getMinPoints()) {

			offerProvider.spendPoints(points);

			JsonObject o = new JsonObject();
			o.addProperty(offerProvider.getProviderID(), points);
			EngineHelper.sendMessage("NativeInterface", "_OnExternalAppOfferCompletion", o.toString());
		}
	}

	@Override
	public boolean shouldStartAdsImmediately() {
		return true;
	}

	@Override
	public String getUserAgent() {
		return FunNetworks.getUserAgent();
	}

	@Override
	public void forceGridCheck() {

		if (activity instanceof EngineHelper) {
			activity.getGridManager().gridCheck(GridRefreshReason.PUSH_RECEIVED);
		}
	}

	@Override
	public boolean isAppSoftPaused() {
		return false;
	}

	@Override
	public W3iSessionManager getW3iSessionManager() {
		return mttAdManager.getW3iSessionManager();
	}

	@Override
	public AdManager getAdManager() {
		return mttAdManager.getAdManager();
	}

	protected void onInterstitialHide() {
		activity.resume();
	}

	protected void onInterstitialShow() {
		activity.pause();
	}

	@Override
	public void interstitialLoaded() {
		// The engine flag is sent on the calling thread, while the testing hook, when present, is
		// notified on the UI thread.
		setInterstitialAdReady(true);

		EngineHelper.runOnUiThreadCustom(new Runnable() {
			@Override
			public void run() {
				if (mttAdManager.mInterstitialAdsTesting != null) {
					mttAdManager.mInterstitialAdsTesting.onInterstitialLoaded();
				}
			}
		});
	}

	private static class ExchangeRate implements NonObfuscatable {
		public List<ItemData> iapuPacks;

		@Override
		public String toString() {
			return "iapuPacks = " + iapuPacks;
		}

		public static class ItemData implements NonObfuscatable {
			public String id;
			public List<Item> items;

			@Override
			public String toString() {
				return "id = " + id + ", items = " + items;
			}

			public static class Item implements NonObfuscatable {
				public String name;
				public int amount;

				@Override
				public String toString() {
					return "name = " + name + ", amount = " + amount;
				}
			}
		}
	}

	@Override
	public boolean canShowPostitial() {
		Logger.debug("==330==", "canShowPostitial");
		// Checks run in a fixed order. Ads being off or the disablePostitials preference refuse at
		// once, and debug mode allows before any config, network or interval check.
		if (!mttAdManager.isAdsEnabled()) {
			Logger.debug("==330==", "canShowPostitial = false");
			return false;
		}

		if (activity.getSharedPreferences(activity.getPreferencesName(), 0).getBoolean("disablePostitials", false)) {
			Logger.debug("==330==", "canShowPostitial = false");
			return false;
		}

		if (isInDebugMode()) {
			Logger.debug("==330==", "canShowPostitial = true");
			return true;
		}

		GridPostitial jsonPostitial = null;
		try {
			// A read failure leaves the config null, which refuses the postitial.
			jsonPostitial = Util.JSONToObj(activity, "jsonResponse", GridPostitial.class);
		} catch (IOException e) {
		}

		if (jsonPostitial == null) {
			return false;
		}

		// GridPostitial defaults the interval to -1, so a config without postitialIntervalSeconds
		// disables postitials.
		if (jsonPostitial.postitialIntervalSeconds < 0) {
			Logger.debug("==330==", "canShowPostitial = false");
			return false;
		}

		// The slow-connection rule also defaults to on when the field is absent.
		if (jsonPostitial.dontShowFullPageAdsOnSlowConnection && !Connectivity.isConnectedFast(activity)) {
			Logger.debug("==330==", "canShowPostitial = false");
			return false;
		}

		//assign interstitial value so that it doesnt have to be called multiple times
		Interstitial interstitial = mttAdManager.getInterstitial();
		if (interstitial != null) {
			long now = System.currentTimeMillis();
			long last = interstitial.getLastAdShown();
			if (Logger.isDebugEnabled()) {
				Logger.debug("==330==", "now = %s", now);
				Logger.debug("==330==", "last = %s", last);
				Logger.debug("==330==", "interstitial.getAdFullScreenTimespan() = %s", interstitial.getAdFullScreenTimespan());
			}
			// Keeps full-screen ads apart. With a 30-second timespan and an interstitial shown 10
			// seconds ago, 10000 < 30000, so the postitial is refused.
			if ((now - last) < (interstitial.getAdFullScreenTimespan() * 1000L)) {
				Logger.debug("==330==", "canShowPostitial = false");
				return false;
			}
		}

		SharedPreferences prefs = getPostitialSharedPrefs();
		long lastShown = prefs.getLong("lastPostitialShown", 0);
		long now = System.currentTimeMillis();
		// With a 120-second interval and the last postitial shown 90 seconds ago, 90000 < 120000
		// refuses. A postitial never shown reads as 0 and passes.
		if ((now - lastShown) < (jsonPostitial.postitialIntervalSeconds * 1000)) {
			Logger.debug("==330==", "canShowPostitial = false");
			return false;
		}

		Logger.debug("==330==", "canShowPostitial = true");
		return true;
	}

	private static class GridPostitial implements NonObfuscatable {
		public long postitialIntervalSeconds = -1;
		public boolean dontShowFullPageAdsOnSlowConnection = true;
	}

	@Override
	public void postitialShown() {
		SharedPreferences.Editor editor = getPostitialSharedPrefs().edit();
		// canShowPostitial measures its interval from this timestamp. apply writes it to disk
		// asynchronously, but later reads see the new value at once.
		editor.putLong("lastPostitialShown", System.currentTimeMillis());
		editor.apply();

		//reset postitial retrieved counter
		mttAdManager.resetPostitialRetrieved();

		Logger.debug("==330==", "postitialShown");
	}

	@Override
	public void postitialRetrieved() {
		// Each retrieval increments the manager's counter, which postitialShown resets, and marks
		// a postitial ready for the engine.
		mttAdManager.incPostitialRetrieved();
		setPostitialAdReady(true);
		Logger.debug("==330==", "postitialRetrieved");

		// The debug toast is posted to the UI thread and skipped once the activity is finishing.
		if (isInDebugMode() && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity.getApplicationContext(), "Loaded Postitials", Toast.LENGTH_LONG).show();
				}
			});
		}

	}

	private SharedPreferences getPostitialSharedPrefs() {
		// Kept in its own preference file, apart from the app's main preferences.
		return activity.getSharedPreferences("com.ixtenix.postitials", 0);
	}

	public boolean onBackButtonPressed() {

		// Stops at the first listener that consumes the press. Returns false when the list is
		// empty or no listener consumes it.
		Iterator<BaseAdManager.OnBackPressedListener> bpl = bpls.iterator();
		while (bpl.hasNext()) {
			if (bpl.next().onBackPressed()) return true;
		}
		return false;
	}

	public void onOfflineBannerAdPress(String subType) {
		EngineHelper.sendMessage("NativeInterface", "_OnOfflineBannerAdPress", subType);
	}

	public void setInterstitialAdReady(boolean ready) {
		// The flag travels as the string "true" or "false".
		EngineHelper.sendMessage("NativeInterface", "_SetInterstitialAdReady", Boolean.toString(ready));
	}

	public void setPostitialAdReady(boolean ready) {
		EngineHelper.sendMessage("NativeInterface", "_SetPostitialAdReady", Boolean.toString(ready));
	}

	@Override
	public Interstitial getInterstitial() {
		return mttAdManager.getInterstitial();
	}

	@Override
	public SharedPreferences getPreferences() {
		return activity.getPreferences();
	}

	@Override
	public boolean ignoreInterstitialLoadInterval() {
		return true;
	}

	/**
	 * These intercept and listener registrations are accepted but ignored; back-press listeners
	 * are the only ones kept.
	 */
	public void addFindContentIntercept(BaseAdManager.FindContentIntercept intercept) { }

	public void removeFindContentIntercept(BaseAdManager.FindContentIntercept intercept) { }

	public void addStartActivityIntercept(BaseAdManager.StartActivityIntercept intercept) { }

	public void removeStartActivityIntercept(BaseAdManager.StartActivityIntercept intercept) { }

	public void addOnWindowFocusChangedListener(BaseAdManager.OnWindowFocusChangedListener listener) { }

	public void removeOnWindowFocusChangedListener(BaseAdManager.OnWindowFocusChangedListener listener) { }

	public void setOnBackPressedListener(BaseAdManager.OnBackPressedListener l) { }

	@Override
	public void incMenuDisabled() { }

	@Override
	public void decMenuDisabled() { }

	@Override
	public void interstitialShown() { }

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public void logEvent(String name, Object... values) {
	}

	@Override
	public void logFirebaseEvent(String event, Bundle params) {
	}

	@Override
	public void gotMiscPoints(String itemId, int amount) {

	}

	public boolean quitWithCustomAd() {
		return activity.quitWithCustomAd();
	}

	@Override
	public String getSharedPreferencesName() {
		return null;
	}

}
