/*
 * Tests how GridManager downloads the grid when the game starts. setUp starts a BackendStandIn
 * with no grid yet and writes a grid file holding gts, an HTML address, one button image,
 * overrideTestMode and a consent section; each test decides when the backend serves it. The first
 * test serves it and checks the stored JSON, the values read from it, the ad-provider callback and
 * the grid button. The second starts with the backend stopped, checks that nothing was stored,
 * then serves the grid from a new backend and runs the scheduled retry.
 */
package com.ixtenix.funnetworks.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ixtenix.testing.Await.await;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.gameengine.GameEngine;
import com.ixtenix.backend.BackendStandIn;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.R;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.testing.Reset;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BackendStandIn backend;
	private File gridFile;

	@Before
	public void setUp() throws Exception {
		Reset.eventBus();
		Reset.funNetworks();
		Reset.staticField(ConsentGrid.class, "singleton");
		GameEngine.clearMessages();
		backend = new BackendStandIn().start();
		FunNetworks.setBaseUrl(backend.url());
		gridFile = folder.newFile("grid.json");
		// These values are the ones asserted later: gts 1700000000000 read back unchanged, and
		// cVIDs 30 read as 30 days in milliseconds.
		Files.write(gridFile.toPath(), ("{\"gts\": 1700000000000, \"gridHtmlUrl\": \"http://127.0.0.1/grid/index.html\","
				+ " \"buttons\": [\"http://127.0.0.1/grid/button60.png\"], \"overrideTestMode\": true,"
				+ " \"iGC\": {\"cR\": true, \"cVIDs\": 30}}").getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		backend.stop();
		Reset.funNetworks();
	}

	@Test
	public void startDownloadsAndStoresTheGridHandsItOnAndShowsTheGridButton() throws Exception {
		backend.serveGrid(gridFile);
		ActivityController<EngineHelper> controller = Robolectric.buildActivity(EngineHelper.class).create();
		EngineHelper main = controller.get();
		// the button image as an earlier download left it
		Files.copy(Paths.get("src/main/res/drawable/close_news.png"), main.getFileStreamPath("F_button60.png").toPath());
		// Each callback call is recorded as "deviceId overrideTestMode".
		List<String> adProviders = new ArrayList<>();
		main.getGridManager().setAdProvidersCallback((deviceId, overrideTestMode) -> adProviders.add(deviceId + " " + overrideTestMode));

		// The callback is set between create and start, so it is registered before the activity is
		// started and resumed.
		controller.start().resume();
		GridSetup gridSetup = main.getGridManager().gridSetup;
		// The grid button flag is awaited as the sign that the download has run through to its
		// end.
		await(gridSetup::isCanShowGridButton);

		List<BackendStandIn.Request> requests = backend.received("/rest/grid/");
		assertEquals(1, requests.size());
		// Exactly one grid request was made, to this path.
		assertEquals("/rest/grid/android-baidu/", requests.get(0).path);
		assertEquals(1700000000000L, new JSONObject(Util.retrieveData(main, "jsonResponse")).getLong("gts"));
		assertEquals(1700000000000L, GridManager.getGts(main));
		assertEquals("http://127.0.0.1/grid/index.html", GridManager.getGridHtmlUrl(main));
		assertTrue(ConsentGrid.getInstance(main).isConsentRequired());
		// 30 days becomes 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
		assertEquals(30L * 24 * 60 * 60 * 1000, ConsentGrid.getInstance(main).getConsentValidPeriod());
		// The callback ran once, with the device uid and the grid's overrideTestMode of true.
		assertEquals("[" + Util.getUID() + " true]", adProviders.toString());
		// The button shows a bitmap, and its path is the F_button60.png file copied in before
		// start.
		assertTrue(((ImageView) main.findViewById(R.id.gridButton)).getDrawable() instanceof BitmapDrawable);
		assertEquals(main.getFileStreamPath("F_button60.png").getAbsolutePath(), gridSetup.getGridButtonPath());
	}

	@Test
	public void withTheBackendDownNothingIsStoredAndTheNextCheckIsScheduled() throws Exception {
		// Stopped before the activity starts, so the first download fails.
		backend.stop();
		EngineHelper main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		ShadowLooper.idleMainLooper();
		GridSetup gridSetup = main.getGridManager().gridSetup;
		await(() -> !gridSetup.downloadRunning());
		assertFalse(Util.haveData(main, "jsonResponse"));
		// lastGridDownload keeps its default of 0, so a failed download stores no time.
		assertEquals(0, main.getSharedPreferences("prefs", 0).getLong("lastGridDownload", 0));
		assertFalse(gridSetup.isCanShowGridButton());

		// A new backend may listen on another address, so the base URL is set again before the
		// retry.
		backend = new BackendStandIn().start().serveGrid(gridFile);
		FunNetworks.setBaseUrl(backend.url());
		// Advancing the main looper by RETRY_DELAY_MILLIS runs the retry that the failed download
		// scheduled.
		ShadowLooper.idleMainLooper(GridManager.RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
		await(() -> Util.haveData(main, "jsonResponse"));
		// The retry makes exactly one grid request to the new backend.
		assertEquals(1, backend.received("/rest/grid/").size());
	}
}
