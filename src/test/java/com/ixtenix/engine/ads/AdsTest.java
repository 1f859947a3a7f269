/*
 * Robolectric tests of EngineAdManager on EngineHelper, with the ad providers read from a grid
 * response stored before the activity starts. They cover banner, interstitial, rewarded video,
 * inline native ads, quit with postitial, the ad tracking flag and ChinaAdLimit gating. setUp
 * clears the static state of the provider registry, DuokuInit, DuokuBannerAdapter, DuoKuAdSDK and
 * ChinaAdLimit, so each test starts without an initialised SDK. start stores the grid, builds the
 * activity, waits for the providers and drains the main looper. Each test then drives the manager
 * and reads what the engine was told through sent() and what is on screen through duokuAds().
 */
package com.ixtenix.engine.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ixtenix.testing.Await.await;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duoku.alone.ssp.DuoKuAdSDK;
import com.gameengine.GameEngine;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.R;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.adapter.DuokuBannerAdapter;
import com.ixtenix.talkingfriends.ad.adapter.DuokuInit;
import com.ixtenix.testing.Reset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * Ad configuration without its enclosing braces; start wraps it as {"ads":{...}}. The two %s
	 * become the interstitial id and the rewarded id: String.format(DUOKU, "12", "13") gives
	 * interstitialId 12 and rewardedId 13, which later appear in the placeholder texts ending in
	 * "12" and "13". An empty interstitial id and the rewarded id "x" are used to provoke
	 * failures.
	 */
	private static final String DUOKU = "\"banner\":[{\"provider\":\"duoku\",\"params\":{\"appId\":\"1001\",\"bannerId\":\"11\"}}],"
			+ "\"interstitial\":[{\"provider\":\"duoku\",\"params\":{\"appId\":\"1001\",\"interstitialId\":\"%s\"}}],"
			+ "\"rewarded\":[{\"provider\":\"duokuclips\",\"params\":{\"appId\":\"1001\",\"rewardedId\":\"%s\"}}]";

	/**
	 * Kept so tests can pause, resume and destroy the activity themselves.
	 */
	private ActivityController<? extends EngineHelper> controller;
	private EngineHelper main;
	private EngineAdManager ads;

	@Before
	public void setUp() throws Exception {
		Reset.eventBus();
		Reset.funNetworks();
		GameEngine.clearMessages();
		// An empty provider set, so no adapter registered by an earlier test remains.
		O7Ads.registerProviders(new LinkedHashSet<BaseAdapter>());
		DuokuInit.isInited = false;
		DuokuInit.screenDirection = -121121;
		// The banner adapter keeps its activity and views in static fields; nulling them stops a
		// banner from reusing a window of an earlier test's activity.
		for (String name : new String[]{"viewEntity", "activity", "bannerView", "bannerContainer"}) {
			setStatic(DuokuBannerAdapter.class, name, null);
		}
		setStatic(DuokuBannerAdapter.class, "isAdShowing", false);
		setStatic(DuoKuAdSDK.class, "instance", null);
		// ChinaAdLimit keeps its single instance in mChinaAdLimit; null makes the next Init build
		// a new one from the stored preferences.
		setStatic(ChinaAdLimit.class, "mChinaAdLimit", null);
	}

	@After
	public void tearDown() {
		Reset.funNetworks();
	}

	/**
	 * getDeclaredField finds only fields declared on the given class itself, not inherited ones,
	 * so the class passed must be the declaring one.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Starts the game over a stored grid with these ads; the start's grid check (the backend is not
	 * reached) hands the grid's ad providers on.
	 */
	private void start(Class<? extends EngineHelper> type, String gridAds, BooleanSupplier providersSetUp)
			throws InterruptedException {
		// Stored under "jsonResponse" before the activity is built, so the grid check during
		// startup finds it without reaching the backend.
		Util.storeData(RuntimeEnvironment.getApplication(), "jsonResponse", "{\"ads\":{" + gridAds + "}}");
		controller = Robolectric.buildActivity(type).setup();
		main = controller.get();
		ads = main.getAdManager();
		// Blocks on the caller's condition before idling; after idle, clearMessages drops the
		// startup messages so sent() reports only what the test causes.
		await(providersSetUp);
		idle();
		GameEngine.clearMessages();
	}

	private void start(String gridAds) throws InterruptedException {
		start(EngineHelper.class, gridAds, () -> DuokuInit.isInited);
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Formats each engine message as "method arg" and then clears the list, so each call returns
	 * only messages sent since the previous call; a call whose result is ignored simply discards
	 * them. An empty argument leaves a trailing space, as in "_NativeDialogCancelled ".
	 */
	private static List<String> sent() {
		List<String> sent = new ArrayList<>();
		for (GameEngine.Message message : GameEngine.getMessages()) {
			sent.add(message.method + " " + message.arg);
		}
		GameEngine.clearMessages();
		return sent;
	}

	/** The Duoku stand-in's ad placeholders on screen. */
	private List<TextView> duokuAds() {
		List<TextView> found = new ArrayList<>();
		collect(main.getWindow().getDecorView(), found);
		return found;
	}

	/**
	 * Depth-first walk of the view tree; a view whose content description equals AD_DESCRIPTION is
	 * cast to TextView, so such a view must be one.
	 */
	private static void collect(View view, List<TextView> found) {
		if (DuoKuAdSDK.AD_DESCRIPTION.equals(view.getContentDescription())) {
			found.add((TextView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	/**
	 * Takes the parent of the first ad on screen (get(0) throws when none is shown), clicks each
	 * child marked CLOSE_DESCRIPTION, then idles so the close callbacks run.
	 */
	private void closeDuokuAd() {
		View frame = (View) duokuAds().get(0).getParent();
		for (int i = 0; i < ((ViewGroup) frame).getChildCount(); i++) {
			View child = ((ViewGroup) frame).getChildAt(i);
			if (DuoKuAdSDK.CLOSE_DESCRIPTION.equals(child.getContentDescription())) {
				child.performClick();
			}
		}
		idle();
	}

	@Test
	public void bannerShowsWhenTheEngineAsksHidesOnOffAndComesBackAfterAPause() throws Exception {
		start(String.format(DUOKU, "12", "13"));
		ads.setAdsEnabled(true);
		ads.setBannerAdPosition(0);
		ads.setBannerAdVisible(true);
		idle();

		// a standard 50dp banner and its 25% safe zone at mdpi
		assertTrue(sent().contains("_SetBannerAdHeight 62"));
		FrameLayout wrapper = main.findViewById(R.id.main_banner_view);
		assertEquals(1, wrapper.getChildCount());
		assertEquals("Duoku banner 11", duokuAds().get(0).getText().toString());

		ads.setBannerAdVisible(false);
		// Checked without idling: hiding removes the banner view at once.
		assertEquals(0, wrapper.getChildCount());
		assertTrue(duokuAds().isEmpty());

		// the activity's resume (-1) reaches the ads again after a pause
		ads.setBannerAdVisible(true);
		controller.pause();
		assertTrue(duokuAds().isEmpty());
		controller.resume();
		idle();
		// Exactly one after resume and idle, so the resume shows the banner again without adding a
		// second copy.
		assertEquals(1, duokuAds().size());
		assertTrue(sent().contains("_AdsDebugMode false"));
	}

	@Test
	public void bannerComesBackAfterAFailedShowAClosedStoreBannerAndARecreatedActivity() throws Exception {
		start(String.format(DUOKU, "12", "13"));
		ads.setAdsEnabled(true);
		// The SDK's private inited flag is flipped by reflection so that it refuses a show.
		Field inited = DuoKuAdSDK.class.getDeclaredField("inited");
		inited.setAccessible(true);

		// the SDK refuses a show once; the next show asks it again
		inited.set(DuoKuAdSDK.getInstance(), false);
		ads.setBannerAdVisible(true);
		idle();
		assertTrue(duokuAds().isEmpty());
		inited.set(DuoKuAdSDK.getInstance(), true);
		ads.setBannerAdVisible(false);
		ads.setBannerAdVisible(true);
		idle();
		assertEquals(1, duokuAds().size());

		// a banner shown and closed through the static entry leaves the engine's next show free
		ads.setBannerAdVisible(false);
		// ShowBanner is the static entry into the banner, bypassing the ad manager's visibility
		// state.
		main.ShowBanner(true);
		idle();
		closeDuokuAd();
		assertTrue(duokuAds().isEmpty());
		ads.setBannerAdVisible(true);
		idle();
		assertEquals(1, duokuAds().size());

		// a new activity (after a rotation) gets the banner in its own window
		ads.setBannerAdVisible(false);
		controller.pause().stop().destroy();
		Reset.eventBus();
		Field bannerActivity = DuokuBannerAdapter.class.getDeclaredField("activity");
		bannerActivity.setAccessible(true);
		// DuokuInit.isInited is still true from the first start and setUp does not run again, so
		// waiting on it would return at once; the wait is instead for the banner adapter's static
		// activity to be the new main.
		start(EngineHelper.class, String.format(DUOKU, "12", "13"), () -> {
			try {
				return bannerActivity.get(null) == main;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		ads.setAdsEnabled(true);
		ads.setBannerAdVisible(true);
		idle();
		assertEquals(1, duokuAds().size());
	}

	@Test
	public void duokuDirectionFallsBackToPortraitWithoutMetaData() {
		android.content.pm.PackageInfo info = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()
				.getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// With no metaData the direction comes out as 1, the value this test names portrait.
		info.applicationInfo.metaData = null;
		assertEquals(1, DuokuInit.getDirection(Robolectric.buildActivity(android.app.Activity.class).get()));
	}

	@Test
	public void interstitialIsFetchedShownAndClosedAndRefusedWithAdsOff() throws Exception {
		start(String.format(DUOKU, "12", "13"));
		ads.setAdsEnabled(true);
		ads.fetchInterstitial();
		// Checked without idling: the fetch reports readiness right away.
		assertTrue(sent().contains("_SetInterstitialAdReady true"));

		ads.startShowingInterstitialAd();
		idle();
		assertEquals("Duoku interstitial 12", duokuAds().get(0).getText().toString());
		// the interstitial is shown, so the engine is not told it was cancelled
		assertFalse(sent().contains("_NativeDialogCancelled "));

		closeDuokuAd();
		assertTrue(duokuAds().isEmpty());
		assertTrue(sent().contains("_SetInterstitialAdReady false"));

		// fetched while ads are on, shown after the engine switched them off
		ads.fetchInterstitial();
		ads.setAdsEnabled(false);
		// Discards the fetch and disable messages, so the final list holds only what the refused
		// show sends.
		sent();
		ads.startShowingInterstitialAd();
		idle();
		assertTrue(duokuAds().isEmpty());
		assertEquals("[_NativeDialogCancelled ]", sent().toString());
	}

	@Test
	public void interstitialWithoutASeatIdIsReportedNotShown() throws Exception {
		// An empty interstitial id: the fetch cannot give a showable ad and the engine gets
		// _SetInterstitialAdReady false.
		start(String.format(DUOKU, "", "13"));
		ads.setAdsEnabled(true);
		ads.fetchInterstitial();
		ads.startShowingInterstitialAd();
		idle();
		assertTrue(duokuAds().isEmpty());
		assertTrue(sent().contains("_SetInterstitialAdReady false"));
	}

	@Test
	public void rewardedVideoWatchedToTheEndGivesTheRewardAndAnEarlyCloseNone() throws Exception {
		start(String.format(DUOKU, "12", "13"));
		ads.setAdsEnabled(true);
		ads.startLoadingVideoClip();
		idle();
		// Availability is reported as JSON giving amount 1 and the provider id that later keys the
		// completion message.
		assertTrue(sent().contains("_SetVideoClipAvailable {\"amount\":1,\"canGiveOnlyGC\":false,\"providerId\":\"duokuclips\"}"));

		ads.startShowingVideoClip();
		assertEquals("Duoku video 13", duokuAds().get(0).getText().toString());
		// Advancing the main looper by VIDEO_LENGTH_MS lets the video run to its end before it is
		// closed; the second round below closes it without advancing, so no completion message may
		// be sent.
		ShadowLooper.idleMainLooper(DuoKuAdSDK.VIDEO_LENGTH_MS, TimeUnit.MILLISECONDS);
		closeDuokuAd();
		assertTrue(duokuAds().isEmpty());
		assertTrue(sent().contains("_OnVideoClipCompletion {\"duokuclips\":1}"));

		ads.startLoadingVideoClip();
		idle();
		ads.startShowingVideoClip();
		closeDuokuAd();
		for (String message : sent()) {
			assertFalse(message, message.startsWith("_OnVideoClipCompletion"));
		}
	}

	@Test
	public void rewardedVideoThatFailsToLoadIsNotShown() throws Exception {
		// The rewarded id "x" makes the load fail: no availability message arrives and the show is
		// answered with a cancel.
		start(String.format(DUOKU, "12", "x"));
		ads.setAdsEnabled(true);
		sent();
		ads.startLoadingVideoClip();
		idle();
		assertTrue(sent().isEmpty());
		ads.startShowingVideoClip();
		assertTrue(duokuAds().isEmpty());
		assertEquals("[_NativeDialogCancelled ]", sent().toString());
	}

	@Test
	public void inlineBannerFetchAndShowFailWithoutANativeProvider() throws Exception {
		start(String.format(DUOKU, "12", "13"));
		ads.setAdsEnabled(true);
		idle();
		sent();
		// With no native provider registered, the fetch and the show each send exactly one failure
		// message, in this order.
		ads.startFetchingNativeAd("menu", "NativeAdBanner");
		ads.onNativeAdShow("menu", "NativeAdBanner");
		assertEquals("[_InlineFullAdsInitFailure , _InlineAdsPresentationFailed ]", sent().toString());
	}

	@Test
	public void quitGoesToTheStoresExitAndNoPostitialIsEverReady() throws Exception {
		start(String.format(DUOKU, "12", "13"));
		ads.setAdsEnabled(true);
		assertFalse(ads.isPostitialReady());

		// without the store's exit the engine quits by itself
		assertFalse(ads.quitWithPostitial());
		idle();
		assertFalse(main.isFinishing());

		main.getPurchaseManagerWrapper().startLoadingStoreData("com.ixtenix.herodash.tokens.pack_1");
		idle();
		// Once store data has loaded, quitWithPostitial takes the store's exit and returns true,
		// and the activity finishes after idling.
		assertTrue(ads.quitWithPostitial());
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void adTrackingDecisionReachesTheAds() throws Exception {
		start(String.format(DUOKU, "12", "13"));
		// The flag is inverted on the way through: disabling tracking makes AgeGateInfo report it
		// as not enabled.
		ads.setAdTrackingDisabled(true);
		assertFalse(AgeGateInfo.getAdTrackingEnabledStatus(main));
		ads.setAdTrackingDisabled(false);
		assertTrue(AgeGateInfo.getAdTrackingEnabledStatus(main));
	}

	/** The game as it runs under a vivo package name. */
	public static class VivoEngineHelper extends EngineHelper {
		@Override
		public String getPackageName() {
			return "com.ixtenix.herodash.vivo";
		}
	}

	@Test
	public void chinaAdLimitLetsEveryFetchThroughOnThisPackageEvenAfterAPayment() throws Exception {
		start(String.format(DUOKU, "12", "13"));
		ads.setAdsEnabled(true);
		// On the default package name even a payment of 6 leaves fetches open.
		ChinaAdLimit.Init(main).setAddPayMoney(6);
		ads.fetchInterstitial();
		assertTrue(sent().contains("_SetInterstitialAdReady true"));
	}

	@Test
	public void chinaAdLimitOnAVivoPackageBlocksTheFirstDayAndPayersAndLetsOldUsersIn() throws Exception {
		start(VivoEngineHelper.class, String.format(DUOKU, "12", "13"), () -> DuokuInit.isInited);
		ads.setAdsEnabled(true);
		sent();
		// The limit instance the ad manager consults, so changes made to it reach the next fetch.
		ChinaAdLimit limit = ads.getChinaAdLimit();
		ads.fetchInterstitial();
		// A new user on the VivoEngineHelper package name on the first day gets no interstitial.
		assertEquals("[_SetInterstitialAdReady false]", sent().toString());

		// The "oldUser" tag lets fetches through even on the first day.
		limit.setUserTypes("oldUser");
		ads.fetchInterstitial();
		assertTrue(sent().contains("_SetInterstitialAdReady true"));

		// A payment then blocks banners again.
		limit.setAddPayMoney(6);
		assertFalse(limit.isFetchAd(ChinaAdLimit.AdType.ChinaBanner));

		// a user without a tag, from the day after the first launch
		setStatic(ChinaAdLimit.class, "mChinaAdLimit", null);
		// clear() removes the tag and the payment, leaving only a StartupTime of now minus
		// 86,400,000 ms, which counts as the day after the first launch.
		main.getSharedPreferences("ChinaAdLimit", 0).edit().clear()
				.putLong("StartupTime", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).commit();
		assertTrue(ChinaAdLimit.Init(main).isFetchAd(ChinaAdLimit.AdType.ChinaBanner));
	}
}
