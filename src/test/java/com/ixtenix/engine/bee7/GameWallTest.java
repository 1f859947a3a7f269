/*
 * Robolectric tests of the game wall driven through Bee7Publisher. Each test feeds grid JSON
 * through updatePromoConfiguration and mini games through StartPublisher or UpdateMinigames, then
 * opens and closes the wall. Checks cover the tiles in each row, the messages sent to the engine
 * for object "Bee7Publisher", intents started, dialogs shown, countdown timers, analytics rows and
 * a configuration change. setUp resets the event bus, GameWallManager's static dialog and the ad
 * providers, and installs a launchable package com.example.farm. Helpers walk the decor view tree
 * to find tiles by app id and read private timer fields by reflection.
 */
package com.ixtenix.engine.bee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybeto.gamewall.dialogs.DialogFreeReward;
import com.gameengine.GameEngine;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.db.BigQueryEventDatabase;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.gamewall.GameWallManager;
import com.ixtenix.gamewall.R;
import com.ixtenix.gamewall.ui.dialogs.GWDialogNoInternet;
import com.ixtenix.gamewall.ui.dialogs.GWDialogSpinner;
import com.ixtenix.gamewall.ui.views.GWListUnit;
import com.ixtenix.gamewall.ui.views.GWUnit;
import com.ixtenix.gamewall.ui.views.GWVideoUnitExternal;
import com.ixtenix.gamewall.utils.CommonUtils;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.testing.Reset;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class GameWallTest {

	/**
	 * A plain mini game "race" and a closed vault with 2 of 5 keys, which its tile shows as "2/5".
	 */
	static final String MINI_GAMES = "[{\"id\":\"race\",\"name\":\"Race\"},"
			+ "{\"id\":\"vault\",\"name\":\"vault\",\"type\":\"vault\",\"opened\":false,\"requiredKey\":5,\"currentKey\":2}]";
	/**
	 * The 150 and 8 in this grid reappear as the reward tile's amount and its 8:00:00 countdown;
	 * the tests read the list units at index 1 and 3 for the mini game tiles and the offer tiles.
	 */
	static final String GRID = "{\"pc\":{\"gWC\":{\"rE\":true,\"rA\":150,\"rIH\":8,"
			+ "\"a\":[{\"aId\":\"com.example.farm\",\"n\":\"Farm\"}],"
			+ "\"o\":[{\"aId\":\"com.example.run\",\"n\":\"Hero Run\",\"aU\":\"market://details?id=com.example.run\",\"bT\":\"flag\"}],"
			+ "\"l\":[{\"uT\":\"ICONS\",\"id\":\"games\",\"t\":\"Mini games\",\"pP\":[\"MINI_GAME\"]},"
			+ "{\"uT\":\"VIDEO\",\"pP\":[\"NATIVE_AD\"]},"
			+ "{\"uT\":\"ICONS\",\"id\":\"promo\",\"t\":\"More games\",\"pP\":[\"CP\",\"AD\"]}]}}}";

	private EngineHelper main;
	private Bee7Publisher publisher;

	@Before
	public void setUp() {
		Reset.eventBus();
		Reset.staticField(GameWallManager.class, "dialog");
		O7Ads.registerProviders(new LinkedHashSet<BaseAdapter>());
		GameEngine.clearMessages();
		installApp("com.example.farm");
	}

	/**
	 * A new activity each call; messages sent during startup are cleared.
	 */
	private void start() {
		main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		publisher = main.getBee7Publisher();
		GameEngine.clearMessages();
	}

	/** As at a start: the grid comes in, then the engine starts the wall with its mini games. */
	private void startWithGrid() {
		start();
		publisher.updatePromoConfiguration(GRID);
		publisher.StartPublisher(MINI_GAMES);
		ShadowLooper.idleMainLooper();
		GameEngine.clearMessages();
	}

	/**
	 * Without grid data the start sends nothing; once a grid arrives the engine is told the wall
	 * is available.
	 */
	@Test
	public void startTellsTheEngineTheWallIsAvailableOnlyWithGameWallData() {
		start();
		publisher.StartPublisher("[]");
		ShadowLooper.idleMainLooper();
		assertEquals("[]", sent().toString());

		publisher.updatePromoConfiguration(GRID);
		ShadowLooper.idleMainLooper();
		assertTrue(sent().contains("GameWallAvailable true"));

		// the next start restores the grid the wall stored
		GameEngine.clearMessages();
		// A new activity started without a new grid still reports availability from the stored
		// grid.
		start();
		publisher.StartPublisher("[]");
		ShadowLooper.idleMainLooper();
		assertTrue(sent().contains("GameWallAvailable true"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showOpensTheWallWithItsRowsAndHideAndBackCloseIt() throws Exception {
		startWithGrid();
		publisher.ShowGameWall();
		ShadowLooper.idleMainLooper();
		assertTrue(publisher.isGameWallVisible());
		// The reward tile follows the mini games in the same row.
		ViewGroup wall = main.findViewById(R.id.constraint_gamewall_main);
		assertEquals("[race, vault, reward]", tiles(wall, 1).toString());
		assertEquals("[com.example.run, com.example.farm]", tiles(wall, 3).toString());
		// Saves the drawn screen as a PNG; the NATIVE graphics mode makes the drawing produce real
		// pixels.
		screenshot("target/gamewall.png");

		publisher.HideGameWall();
		// This sent() does not clear the list, so earlier messages stay until clearMessages is
		// called.
		assertEquals("[OnGameWallClose ]", sent().toString());
		assertFalse(publisher.isGameWallVisible());
		assertEquals(View.GONE, wall.getVisibility());

		publisher.ShowGameWall();
		GameEngine.clearMessages();
		// Back only asks the engine to close (CloseGameWall); the wall closes when the engine
		// answers with HideGameWall, which adds OnGameWallClose.
		main.onBackPressed();
		assertEquals("[CloseGameWall ]", sent().toString());
		publisher.HideGameWall();
		assertEquals("[CloseGameWall , OnGameWallClose ]", sent().toString());
	}

	@Test
	public void tappingAMiniGameOpensItAndTheWallCloses() {
		startWithGrid();
		publisher.ShowGameWall();
		tile("race").performClick();
		// Tapping a mini game sends OpenMinigame with its id and leaves a dialog showing until the
		// engine hides the wall.
		assertEquals("[OpenMinigame race]", sent().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// the engine closes the wall behind the mini game
		publisher.HideGameWall();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(publisher.isGameWallVisible());
	}

	@Test
	public void dueFreeRewardIsClaimedOnceAndTheVaultShowsItsKeysOrItsCountdown() throws Exception {
		startWithGrid();
		publisher.ShowGameWall();
		assertEquals("150", text(tile("reward"), R.id.textview_listunit_rw_amount));
		assertEquals("2/5", text(tile("vault"), R.id.textview_listunit_reward));

		// Claiming sends two messages: the reward JSON with virtualCurrencyAmount 150, then
		// GameWallRewardAvailable false.
		tile("reward").performClick();
		List<String> sent = sent();
		assertEquals(2, sent.size());
		assertTrue(sent.get(0).startsWith("OnInstantRewardClaim "));
		assertEquals(150, new JSONObject(sent.get(0).substring("OnInstantRewardClaim ".length())).getInt("virtualCurrencyAmount"));
		assertEquals("GameWallRewardAvailable false", sent.get(1));
		// collected: the tile counts down the 8 hours to the next reward, and a tap claims nothing
		assertEquals("8:00:00", text(tile("reward"), R.id.textview_listunit_reward));
		// Still 2 messages: a tap on a collected reward sends nothing.
		tile("reward").performClick();
		assertEquals(2, sent().size());

		// closing the wall stops the row's countdown
		ViewGroup row = (ViewGroup) tile("reward").getParent();
		assertTrue(countingDown(row));
		publisher.HideGameWall();
		assertFalse(countingDown(row));
		// remainingTime 3725 is 3600 + 120 + 5 seconds, shown as "1h 02m".
		publisher.UpdateMinigames("[{\"id\":\"vault\",\"name\":\"vault\",\"type\":\"vault\",\"opened\":true,\"remainingTime\":3725}]");
		publisher.ShowGameWall();
		assertEquals("1h 02m", text(tile("vault"), R.id.textview_listunit_reward));
	}

	@Test
	public void offerOpensItsStoreLinkAppLaunchesAdReportsItsClickAndTheNativeUnitStaysHidden() throws Exception {
		startWithGrid();
		// Adds an ad tile com.example.ad whose click URL points at the loopback address.
		publisher.onAdsLoaded("[{\"aId\":\"com.example.ad\",\"n\":\"Ad Game\",\"cU\":\"http://127.0.0.1/ad\"}]");
		publisher.ShowGameWall();
		ShadowLooper.idleMainLooper();

		// A cross promotion offer opens its market link in an ACTION_VIEW intent.
		tile("com.example.run").performClick();
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.example.run", started.getDataString());

		// An installed app launches through the launcher entry that installApp registered.
		tile("com.example.farm").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("com.example.farm", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

		// the click goes to the ads service, which answers with no link to open
		tile("com.example.ad").performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof GWDialogSpinner && ShadowDialog.getLatestDialog().isShowing());
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		// this build's ad providers have no native ads
		assertNull(nativeUnit());
	}

	@Test
	public void minigameUpdatesOfferTypesAndSoundChangeTheWall() throws Exception {
		startWithGrid();
		publisher.UpdateMinigames("[{\"id\":\"jump\",\"name\":\"Jump\"}]");
		// Malformed JSON is ignored, so the jump list from the line before stays.
		publisher.UpdateMinigames("not json");
		// Type 1 limits offers to cross promotion, which turns native ads off; 0 below turns them
		// on again after a new show.
		publisher.SetOfferTypes(1);
		publisher.ToggleSfxSound(false);
		publisher.ShowGameWall();
		ViewGroup wall = main.findViewById(R.id.constraint_gamewall_main);
		assertTrue(tiles(wall, 1).contains("jump"));
		assertFalse(tiles(wall, 1).contains("race"));
		// only cross promotion offers: no native ads
		assertFalse(CommonUtils.isNativeAdAllowed(main));
		assertFalse(CommonUtils.getBooleanPreference(main, "soundEnabled", true));

		publisher.HideGameWall();
		publisher.SetOfferTypes(0);
		publisher.ShowGameWall();
		assertTrue(CommonUtils.isNativeAdAllowed(main));
	}

	@Test
	public void openingClicksAndClosingAreLoggedForAnalytics() throws Exception {
		startWithGrid();
		// The gamewall and gc groups are made active before the tracker initialises and loads the
		// grid, and rows from startup are deleted.
		Util.getGridSharedPreferences(main).edit().putString("activeEventGroups", "[\"gamewall\",\"gc\"]").commit();
		main.getBqTracker().init();
		main.getBqTracker().onGridLoad();
		BigQueryEventDatabase database = BigQueryEventDatabase.getInstance(main);
		database.deleteEvents(database.loadEvents());
		publisher.ShowGameWall();
		tile("com.example.run").performClick();
		ShadowLooper.idleMainLooper();
		tile("reward").performClick();
		main.findViewById(R.id.button_header_close).performClick();
		// Index 2 is the message from the header close button; the earlier ones come from the
		// taps.
		assertEquals("[CloseGameWall ]", sent().subList(2, 3).toString());

		// Waits until exactly four events are stored, in the order open, click, reward, close.
		List<JSONObject> events = events("open", "click", "reward-gw", "close");
		assertEquals("gamewall open", event(events.get(0)));
		JSONObject click = events.get(1);
		assertEquals("gamewall click", event(click));
		assertEquals("icon", click.getString("p1"));
		assertEquals("com.example.run", click.getString("p2"));
		assertEquals(1, click.getInt("p3"));
		assertEquals(0, click.getInt("p4"));
		assertEquals("CP", click.getString("p5"));
		assertEquals("install", new JSONObject(click.getString("data")).getString("cpOfferType"));
		JSONObject reward = events.get(2);
		assertEquals("gc reward-gw", event(reward));
		assertEquals(150, reward.getInt("p3"));
		JSONObject close = events.get(3);
		assertEquals("gamewall close", event(close));
		assertEquals("close", close.getString("p5"));
	}

	@Test
	public void offlineOfferTapShowsTheNoInternetDialogAndOpensNothing() throws Exception {
		startWithGrid();
		publisher.ShowGameWall();
		// A null active network makes the device offline.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tile("com.example.run").performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() instanceof GWDialogNoInternet && ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void wallInADialogIsNoLongerVisibleOnceItsDialogCloses() {
		startWithGrid();
		GameWallManager manager = publisher.getGameWallManager();
		// The wall shown in a dialog: its close button sends CloseGameWall, dismisses the dialog
		// and marks the wall not visible.
		manager.showInDialog(main);
		assertTrue(manager.isGwVisible());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_header_close).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("[CloseGameWall ]", sent().toString());
		assertFalse(manager.isGwVisible());

		// the engine answers with a hide; a later wall in the activity then hides as well
		manager.hide();
		publisher.ShowGameWall();
		ViewGroup wall = main.findViewById(R.id.constraint_gamewall_main);
		assertEquals(View.VISIBLE, wall.getVisibility());
		publisher.HideGameWall();
		assertEquals(View.GONE, wall.getVisibility());
		assertFalse(manager.isGwVisible());
	}

	@Test
	public void configurationChangeSwapsTheWallAndKeepsTheGameBehindIt() {
		startWithGrid();
		publisher.ShowGameWall();
		// After the configuration event exactly one visible wall must remain, with the engine view
		// still present.
		EventBus.getInstance().fireEvent(CommonEvents.MAIN_ACTIVITY_ON_CONFIGURATION_CHANGE);
		assertEquals(1, walls(main.getWindow().getDecorView()));
		assertTrue(main.findViewById(R.id.engineView) != null);
		assertTrue(tiles(main.findViewById(R.id.constraint_gamewall_main), 1).contains("race"));
		publisher.HideGameWall();
		assertFalse(publisher.isGameWallVisible());
	}

	@Test
	public void gridOffersWithABadgeThisBuildDoesNotKnowAreShownWithoutIt() {
		start();
		// An unknown badge type ("star") leaves the badge image GONE.
		publisher.updatePromoConfiguration(GRID.replace("\"bT\":\"flag\"", "\"bT\":\"star\""));
		publisher.StartPublisher(MINI_GAMES);
		ShadowLooper.idleMainLooper();
		publisher.ShowGameWall();
		assertEquals(View.GONE, tile("com.example.run").findViewById(R.id.imageview_listunit_badge_inside).getVisibility());
	}

	@Test
	public void moreScreenOpensItsGamesAndItsVaultCountdownStopsWhenItCloses() throws Exception {
		startWithGrid();
		publisher.UpdateMinigames("[{\"id\":\"race\",\"name\":\"Race\"},{\"id\":\"jump\",\"name\":\"Jump\"},"
				+ "{\"id\":\"vault\",\"name\":\"vault\",\"type\":\"vault\",\"opened\":true,\"remainingTime\":3725}]");
		publisher.ShowGameWall();
		main.findViewById(R.id.button_unit_more).performClick();
		ShadowLooper.idleMainLooper();
		GWListUnit more = (GWListUnit) find(main.getWindow().getDecorView(), view -> view instanceof GWListUnit);
		// Measured and laid out at 1080x1920 because a RecyclerView creates no view holders before
		// layout, so findViewHolderForAdapterPosition would return null.
		more.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		more.layout(0, 0, 1080, 1920);
		// The opened vault's remainingTime starts the more screen's countdown.
		assertTrue(countingDown(more.getAdapter()));

		GameEngine.clearMessages();
		more.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertEquals("[OpenMinigame race]", sent().toString());

		// back closes the more screen, and its vault countdown stops
		main.onBackPressed();
		assertFalse(countingDown(more.getAdapter()));
	}

	/** Whether a row or list still runs its countdown timer. */
	private static boolean countingDown(Object owner) throws Exception {
		Field timer = owner.getClass().getDeclaredField("timer");
		timer.setAccessible(true);
		return timer.get(owner) != null;
	}

	/**
	 * Counts views with the wall's id that are VISIBLE anywhere in the tree.
	 */
	private static int walls(View view) {
		int count = view.getId() == R.id.constraint_gamewall_main && view.getVisibility() == View.VISIBLE ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				count += walls(((ViewGroup) view).getChildAt(i));
			}
		}
		return count;
	}

	@Test
	public void rewardSentBeforeTheWallStartsIsSkippedAndShownOnceItHasStarted() {
		start();
		// A reward sent before StartPublisher shows no dialog; the same call after the start does.
		publisher.ShowReward("{\"virtualCurrencyAmount\":25}");
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog() instanceof DialogFreeReward);

		publisher.StartPublisher(MINI_GAMES);
		publisher.ShowReward("{\"virtualCurrencyAmount\":25}");
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogFreeReward && ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The first GWVideoUnitExternal among the wall's units, or null when there is none.
	 */
	private GWVideoUnitExternal nativeUnit() {
		ViewGroup units = main.findViewById(R.id.linear_gamewall_units);
		for (int i = 0; i < units.getChildCount(); i++) {
			if (units.getChildAt(i) instanceof GWVideoUnitExternal) {
				return (GWVideoUnitExternal) units.getChildAt(i);
			}
		}
		return null;
	}

	/** The wall's stored events, once as many as ids are stored; impressions are left out. */
	private List<JSONObject> events(String... ids) throws Exception {
		List<JSONObject> events = new ArrayList<>();
		for (int i = 0; i < 500 && events.size() < ids.length; i++) {
			Thread.sleep(20);
			events.clear();
			for (BigQueryEvent event : BigQueryEventDatabase.getInstance(main).loadEvents()) {
				JSONObject json = new JSONObject(event.data);
				if (!"session".equals(json.getString("gid")) && !"impression".equals(json.getString("eid"))) {
					events.add(json);
				}
			}
		}
		assertEquals(ids.length, events.size());
		return events;
	}

	private static String event(JSONObject event) throws Exception {
		return event.getString("gid") + " " + event.getString("eid");
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Keeps only messages for object "Bee7Publisher" and does not clear the list.
	 */
	private List<String> sent() {
		List<String> list = new ArrayList<>();
		for (GameEngine.Message message : GameEngine.getMessages()) {
			if ("Bee7Publisher".equals(message.object)) {
				list.add(message.method + " " + message.arg);
			}
		}
		return list;
	}

	/** The app ids of the tiles in the wall's list unit at index. */
	private static List<String> tiles(ViewGroup wall, int index) {
		// Each child of the row at this index must be a GWUnit, or the cast fails.
		ViewGroup row = (ViewGroup) ((ViewGroup) wall.findViewById(R.id.linear_gamewall_units)).getChildAt(index);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < row.getChildCount(); i++) {
			ids.add(((GWUnit) row.getChildAt(i)).getItemData().getAppId());
		}
		return ids;
	}

	/** The tile of the shown wall (a hidden wall keeps no tiles). */
	private GWUnit tile(String appId) {
		return (GWUnit) find(main.getWindow().getDecorView(), view -> view instanceof GWUnit
				&& ((GWUnit) view).getItemData() != null && appId.equals(((GWUnit) view).getItemData().getAppId()));
	}

	/**
	 * Pre-order depth-first search returning the first view that matches, or null.
	 */
	private static View find(View view, Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void screenshot(String file) throws Exception {
		View decor = main.getWindow().getDecorView();
		// The decor view must already have a non-zero size; Bitmap.createBitmap rejects a zero
		// width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Registers the package and a launcher activity packageName.Main, so a launch intent for the
	 * package resolves to it.
	 */
	private static void installApp(String packageName) {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(context.getPackageManager()).installPackage(info);
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.packageName = packageName;
		resolveInfo.activityInfo.name = packageName + ".Main";
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
	}
}
