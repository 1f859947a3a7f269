/*
 * Runs PromoNewsManager inside a Robolectric EngineHelper activity and checks what it tells the
 * game, which dialogs it shows, which links it opens and which analytics events it records. Each
 * test supplies a grid JSON whose news entries hold creatives pointing at local image files. The
 * grid is either served over HTTP by a backend or stored straight into app data by start, and the
 * manager then prepares the news off the main thread. Readiness is read as the last value sent to
 * PromoNewsPlugin for a method, so every check after preparation goes through await, which keeps
 * idling the main looper until a condition holds or 20 seconds pass.
 */
package com.ixtenix.engine.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.gameengine.GameEngine;
import com.ixtenix.backend.BackendStandIn;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.db.BigQueryEventDatabase;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.testing.Reset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromoNewsManagerTest {

	/**
	 * Image bytes written into every creative file made by image; decoded once when the class
	 * loads.
	 */
	private static final byte[] PNG = Base64.decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", Base64.DEFAULT);
	/**
	 * Action URL of every creative built by news; taps are checked by comparing the started
	 * activity's data with it.
	 */
	private static final String STORE_URL = "market://details?id=com.example.game";

	/**
	 * Fresh folder per test, deleted afterwards; newFile fails on a name that already exists, so
	 * each test uses each image name once.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by each test before startedActivity, events or event run, since they all read from this
	 * activity.
	 */
	private EngineHelper main;

	@Before
	public void setUp() {
		// Clears static state that earlier tests may leave, so last() only sees messages sent
		// during this test.
		Reset.eventBus();
		Reset.funNetworks();
		GameEngine.clearMessages();
	}

	@After
	public void tearDown() {
		// Reset again so a base URL pointing at a stopped backend does not reach later tests.
		Reset.funNetworks();
	}

	@Test
	public void autoNewsFromTheGridIsReadyOpensAndReportsItsClose() throws Exception {
		// The grid is served over HTTP here rather than stored by start, so the download on
		// activity start is what gets tested.
		File gridFile = folder.newFile("grid.json");
		Files.write(gridFile.toPath(), grid("aN", news(image("a.png"))).toString().getBytes(StandardCharsets.UTF_8));
		BackendStandIn backend = new BackendStandIn().start().serveGrid(gridFile);
		FunNetworks.setBaseUrl(backend.url());
		// Only create() runs now, so initNews happens before the download and readiness can be
		// checked as not yet sent.
		ActivityController<EngineHelper> controller = Robolectric.buildActivity(EngineHelper.class).create();
		main = controller.get();
		PromoNewsManager news = main.getPromoNewsManager();
		news.initNews();
		assertNull(last("SetNewsReady"));
		// the start downloads the grid and hands it on
		controller.start().resume();
		await(() -> "true".equals(last("SetNewsReady")));
		// Stopping first means no further request can arrive, and exactly one grid request must
		// have been made.
		backend.stop();
		assertEquals(1, backend.received("/rest/grid/").size());

		news.openAutoNews();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Closing with the close button reports SetNewsClosed "false"; a back press in the manual
		// test reports "true".
		dialog.findViewById(R.id.news_close).performClick();

		assertFalse(dialog.isShowing());
		assertEquals("false", last("SetNewsClosed"));
		// auto news is offered once a news session
		assertEquals("false", last("SetNewsReady"));
	}

	@Test
	public void manualNewsSendsItsButtonAndPlacementsAndOpensAnywhereOrOnAListedPlacement() throws Exception {
		// The placements "main" and "shop" must come back as "main,shop", and the button effect
		// "pulse" as the button's effect.
		JSONObject manual = news(image("m.png")).put("pl", new JSONArray().put("main").put("shop")).put("bE", "pulse");
		PromoNewsManager news = start(grid("mN", manual));
		await(() -> "true".equals(last("SetManualNewsReady")));
		JSONObject button = new JSONObject(last("UpdateManualNewsButton"));
		// img is a URI for the prepared local copy, whose path must be an existing file.
		assertTrue(new File(Uri.parse(button.getString("img")).getPath()).isFile());
		assertEquals("pulse", button.getString("effect"));
		assertEquals("main,shop", last("SetManualNewsReadyForPlacements"));

		news.openManualNews();
		Dialog anywhere = ShadowDialog.getLatestDialog();
		assertTrue(anywhere.isShowing());
		anywhere.onBackPressed();
		// The dismissal after a back press is posted, so the looper must run before isShowing
		// turns false.
		ShadowLooper.idleMainLooper();
		assertFalse(anywhere.isShowing());
		assertEquals("true", last("SetNewsClosed"));

		news.openManualNewsOnPlacement("shop");
		Dialog onPlacement = ShadowDialog.getLatestDialog();
		assertNotSame(anywhere, onPlacement);
		assertTrue(onPlacement.isShowing());
		onPlacement.findViewById(R.id.news_close).performClick();

		// "options" is not in pl, so no dialog opens, the latest dialog stays the shop one, and
		// the last engine message is the cancellation.
		news.openManualNewsOnPlacement("options");
		assertEquals(onPlacement, ShadowDialog.getLatestDialog());
		assertEquals("NativeInterface _NativeDialogCancelled ", GameEngine.getMessages().get(GameEngine.getMessages().size() - 1).toString());
	}

	@Test
	public void interstitialNewsOpens() throws Exception {
		PromoNewsManager news = start(grid("iN", news(image("i.png"))));
		await(() -> events().contains("show-ready"));

		// Interstitial readiness is seen through the "show-ready" event, not through a
		// PromoNewsPlugin message.
		news.openInterstitialNews();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// P4 of a prepare that succeeded is 0
		assertEquals(0, event("creative-image-prepare-finish").getLong("p4"));
	}

	@Test
	public void tappingACreativeOpensItsLinkAndClosesTheNewsUnlessTheDataSayNot() throws Exception {
		// Auto news has no cOCD and closes when tapped; manual news sets cOCD true and must stay
		// open; both open the store URL.
		PromoNewsManager news = start(grid("aN", news(image("a.png"))).put("mN", news(image("m.png")).put("cOCD", true)));
		await(() -> "true".equals(last("SetNewsReady")) && "true".equals(last("SetManualNewsReady")));

		news.openAutoNews();
		Dialog closing = ShadowDialog.getLatestDialog();
		closing.findViewById(R.id.news_button).performClick();
		assertFalse(closing.isShowing());
		assertEquals("false", last("SetNewsClosed"));
		assertEquals(Uri.parse(STORE_URL), startedActivity().getData());

		news.openManualNews();
		Dialog staying = ShadowDialog.getLatestDialog();
		staying.findViewById(R.id.news_image).performClick();
		assertTrue(staying.isShowing());
		assertEquals(Uri.parse(STORE_URL), startedActivity().getData());
		// The click event is stored asynchronously, so it is awaited rather than asserted at once.
		await(() -> events().contains("creative-click"));
	}

	@Test
	public void withoutNewsWithBadNewsOrWithImagesThatFailTheNewsIsNotReadyAndTheErrorIsReported() throws Exception {
		// The grid has no aN entry, its manual news holds a creative with only an id, and the
		// interstitial image file is never created.
		JSONObject badCreative = new JSONObject().put("id", "no-image");
		JSONObject grid = grid("mN", new JSONObject().put("cs", new JSONArray().put(badCreative)))
				.put("iN", news(new File(folder.getRoot(), "missing.png").toURI().toString()));
		PromoNewsManager news = start(grid);
		await(() -> events().containsAll(Arrays.asList("data-missing", "parse-error-creative",
				"parse-error", "creative-image-download-error")));

		assertEquals("false", last("SetNewsReady"));
		assertEquals("false", last("SetManualNewsReady"));
		await(() -> events().contains("creative-image-prepare-finish"));
		// Here p4 is 1, against 0 when preparing succeeds.
		assertEquals(1, event("creative-image-prepare-finish").getLong("p4"));
		news.openInterstitialNews();
		// With nothing prepared no dialog appears at all, and the open request is answered with
		// _NativeDialogCancelled.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("_NativeDialogCancelled", GameEngine.getMessages().get(GameEngine.getMessages().size() - 1).method);
	}

	/**
	 * Stores the grid as saved data before the activity exists, so no download is needed; setup()
	 * runs create, start and resume, and initNews comes after.
	 */
	private PromoNewsManager start(JSONObject grid) {
		Context app = RuntimeEnvironment.getApplication();
		Util.storeData(app, "jsonResponse", grid.toString());
		Util.getGridSharedPreferences(app).edit()
				.putString("activeEventGroups", "[\"promo-main\",\"promo-data\",\"promo-parse\",\"promo-creative\"]").commit();
		main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		PromoNewsManager news = main.getPromoNewsManager();
		news.initNews();
		return news;
	}

	private static JSONObject grid(String key, JSONObject news) throws Exception {
		// Each grid gets gts set to the current time and one news entry under key; tests add more
		// entries with put.
		return new JSONObject().put("gts", System.currentTimeMillis()).put(key, news);
	}

	private static JSONObject news(String imageUrl) throws Exception {
		// One creative, id "c1", with bgU set to the image URL and aU to the store URL, wrapped in
		// a cs array.
		JSONObject creative = new JSONObject().put("id", "c1").put("bgU", imageUrl).put("aU", STORE_URL);
		return new JSONObject().put("cs", new JSONArray().put(creative));
	}

	/**
	 * Writes the image bytes to a new file and returns its file: URI, which creatives use as bgU.
	 */
	private String image(String name) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), PNG);
		return file.toURI().toString();
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	private Intent startedActivity() throws Exception {
		Intent[] intent = new Intent[1];
		// A one-element array lets the lambda store the intent; getNextStartedActivity removes it
		// from the queue, so each call waits for a newer start.
		await(() -> (intent[0] = shadowOf(main).getNextStartedActivity()) != null);
		return intent[0];
	}

	private List<String> events() throws JSONException {
		List<String> ids = new ArrayList<>();
		for (BigQueryEvent event : BigQueryEventDatabase.getInstance(main).loadEvents()) {
			// Each stored event's data is JSON carrying its id under "eid"; ids keep the order in
			// which they are loaded.
			ids.add(new JSONObject(event.data).getString("eid"));
		}
		return ids;
	}

	private JSONObject event(String eventId) throws JSONException {
		for (BigQueryEvent event : BigQueryEventDatabase.getInstance(main).loadEvents()) {
			// Returns the first stored event with that id, or null, so a getLong on a missing
			// event throws.
			if (new JSONObject(event.data).getString("eid").equals(eventId)) {
				return new JSONObject(event.data);
			}
		}
		return null;
	}

	private static String last(String method) {
		String arg = null;
		for (GameEngine.Message message : GameEngine.getMessages()) {
			// Only PromoNewsPlugin messages count; a later message overwrites an earlier one, and
			// null means the method was never called.
			if (message.object.equals("PromoNewsPlugin") && message.method.equals(method)) {
				arg = message.arg;
			}
		}
		return arg;
	}

	private static void await(Condition condition) throws Exception {
		// Each round runs posted main-thread work, then sleeps 20 ms so background threads can
		// move on; after 20 seconds the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
