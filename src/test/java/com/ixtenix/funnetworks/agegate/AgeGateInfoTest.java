/*
 * Tests how AgeGateInfo checks a birth year against the grid's age limit, stores the resulting
 * state, posts AGEGATE_STATE_CHANGED events and decides AppsFlyer tracking. A local backend serves
 * the grid file written in setUp, and the tests show its "aGL" of 16 acting as the age limit.
 * setUp resets FunNetworks, ConsentGrid and ConsentTool so that each test downloads the grid
 * afresh. start waits for the first grid download to end. awaitEvent finds analytics events among
 * the batches posted to the backend's events endpoint.
 */
package com.ixtenix.funnetworks.agegate;

import static org.junit.Assert.assertEquals;
import static com.ixtenix.testing.Await.await;

import com.gameengine.GameEngine;
import com.ixtenix.backend.BackendStandIn;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.grid.ConsentGrid;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.testing.Reset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgeGateInfoTest {

	/**
	 * The year is read once when the class loads, and every birth year in these tests is counted
	 * back from it.
	 */
	private static final int THIS_YEAR = Calendar.getInstance().get(Calendar.YEAR);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BackendStandIn backend;
	private File gridFile;
	private final List<Object> ageGateEvents = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Reset.eventBus();
		Reset.funNetworks();
		Reset.staticField(ConsentGrid.class, "singleton");
		Reset.staticField(ConsentTool.class, "singleton");
		GameEngine.clearMessages();
		backend = new BackendStandIn().start();
		FunNetworks.setBaseUrl(backend.url());
		gridFile = folder.newFile("grid.json");
		Files.write(gridFile.toPath(), "{\"gts\": 1700000000000, \"iGC\": {\"cR\": false}, \"pC\": {\"aGL\": 16}}"
				.getBytes(StandardCharsets.UTF_8));
		// Stores each event's data in order, so a pass gives "[true]".
		EventBus.getInstance().addListener(CommonEvents.AGEGATE_STATE_CHANGED, (id, data) -> ageGateEvents.add(data));
	}

	@After
	public void tearDown() {
		backend.stop();
		Reset.funNetworks();
	}

	@Test
	public void birthYearIsCheckedAgainstTheGridsAgeLimitStoredReportedAndDecidesAppsFlyerTracking() throws Exception {
		backend.serveGrid(gridFile);
		EngineHelper main = start();
		// a grid does not decide an age gate the user has not seen yet
		assertEquals(1, AgeGateInfo.mustShowAgeGate(main));

		AgeGateInfo ageGateInfo = main.getAgeGateInfo();
		// A user aged 17 is over the grid limit of 16, so the gate is passed; idling the looper
		// delivers the state event.
		ageGateInfo.setUserBirthYear(main, main.getBqTracker(), THIS_YEAR - 17);
		ShadowLooper.idleMainLooper();
		assertEquals(AgeGateState.AGE_GATE_PASSED, ageGateInfo.getAgeGateState());
		assertEquals(THIS_YEAR - 17, ageGateInfo.getAgeGateYearOfBirth());
		assertEquals("[true]", ageGateEvents.toString());
		assertEquals(AdapterSkipReason.PASSED, AgeGateInfo.canTrackAppsFlyer("", main));
		JSONObject event = awaitEvent("sharing-enabled");
		assertEquals("app-features", event.getString("gid"));
		assertEquals("yes", event.getString("p1"));
		// p3 carries the birth year and p4 the grid's age limit.
		assertEquals(THIS_YEAR - 17, event.getLong("p3"));
		assertEquals(16, event.getLong("p4"));
	}

	@Test
	public void tooYoungFailsAndForgetsTheYearAndAYearSetBeforeTheGridWaitsForIt() throws Exception {
		// With the backend stopped no grid loads, so the year waits in the pending state while
		// AppsFlyer is already refused.
		backend.stop();
		EngineHelper main = start();
		AgeGateInfo ageGateInfo = main.getAgeGateInfo();
		ageGateInfo.setUserBirthYear(main, main.getBqTracker(), THIS_YEAR - 16);
		assertEquals(AgeGateState.AGE_GATE_GRID_LIMIT_PENDING, ageGateInfo.getAgeGateState());
		assertEquals(AdapterSkipReason.AGE_GATE_FAILED, AgeGateInfo.canTrackAppsFlyer("", main));

		// A new backend at a new URL serves the grid, and gridCheck downloads it.
		backend = new BackendStandIn().start().serveGrid(gridFile);
		FunNetworks.setBaseUrl(backend.url());
		main.getGridManager().gridCheck(GridRefreshReason.NONE);
		// Once the grid arrives, the pending year is judged: age 16 against limit 16 fails, the
		// year is reset to 0, and a second false event is posted.
		await(() -> ageGateEvents.size() == 2);
		assertEquals(AgeGateState.AGE_GATE_FAILED, ageGateInfo.getAgeGateState());
		assertEquals(0, ageGateInfo.getAgeGateYearOfBirth());
		assertEquals("[false, false]", ageGateEvents.toString());
		assertEquals(AdapterSkipReason.AGE_GATE_FAILED, AgeGateInfo.canTrackAppsFlyer("", main));
		assertEquals("no", awaitEvent("sharing-enabled").getString("p1"));
	}

	private EngineHelper start() throws InterruptedException {
		EngineHelper main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		// setup() launches the activity fully, then this waits until the grid download is no
		// longer running.
		await(() -> !main.getGridManager().gridSetup.downloadRunning());
		return main;
	}

	private JSONObject awaitEvent(String eventId) throws Exception {
		JSONObject[] found = new JSONObject[1];
		await(() -> {
			// Scans every batch received so far and keeps the last matching event; a body that
			// cannot be parsed fails the test.
			for (BackendStandIn.Request batch : backend.received("/rest/data/1/events")) {
				try {
					JSONArray events = new JSONArray(batch.body);
					for (int i = 0; i < events.length(); i++) {
						if (eventId.equals(events.getJSONObject(i).getString("eid"))) {
							found[0] = events.getJSONObject(i);
						}
					}
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}
}
