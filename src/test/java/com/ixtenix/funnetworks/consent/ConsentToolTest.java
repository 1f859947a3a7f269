/*
 * Robolectric tests that drive the consent tool through the game activity, started against a
 * BackendStandIn that serves the GRID JSON. setUp clears the static singletons, serves the grid
 * from a temporary file and counts CONSENT_CHANGED events. It then starts the activity and waits
 * for the grid download to end before taking the consent tool, so the tool reads this test's grid.
 * The first test passes the age gate, answers the two grid consents and then pushes the verified
 * clock past the validity period. The second sets consents before any birth year is given and
 * checks what counts once the age gate is passed.
 */
package com.ixtenix.funnetworks.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ixtenix.testing.Await.await;

import com.appsflyer.AppsFlyerLib;
import com.gameengine.GameEngine;
import com.ixtenix.backend.BackendStandIn;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.agegate.AdapterSkipReason;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.grid.ConsentGrid;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.testing.Reset;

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
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ConsentToolTest {

	// consent is required, valid for 30 days; AppsFlyer needs the "af" consent
	private static final String GRID = "{\"gts\": 1700000000000, \"pC\": {\"aGL\": 13}, \"uAC\": {\"aFCs\": [\"af\"]},"
			+ " \"iGC\": {\"cR\": true, \"cVIDs\": 30, \"cFANs\": [{\"id\": \"af\", \"dN\": \"AppsFlyer\"}, {\"id\": \"ads\", \"dN\": \"Ads\"}]}}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BackendStandIn backend;
	private EngineHelper main;
	private ConsentTool consentTool;
	private int consentEvents;

	@Before
	public void setUp() throws Exception {
		Reset.eventBus();
		Reset.funNetworks();
		// Each of these keeps state in a static field, so they are reset to make each test read
		// only the grid it serves.
		Reset.staticField(ConsentGrid.class, "singleton");
		Reset.staticField(ConsentTool.class, "singleton");
		Reset.staticField(AppsFlyerLib.class, "instance");
		GameEngine.clearMessages();
		File gridFile = folder.newFile("grid.json");
		Files.write(gridFile.toPath(), GRID.getBytes(StandardCharsets.UTF_8));
		backend = new BackendStandIn().start().serveGrid(gridFile);
		FunNetworks.setBaseUrl(backend.url());
		// The tests expect exactly one event per setConsents call, counted after the main looper
		// has run its queued work.
		EventBus.getInstance().addListener(CommonEvents.CONSENT_CHANGED, (id, data) -> consentEvents++);
		main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		// Waiting for the download keeps the consent tool from being read before the served grid
		// is in place.
		await(() -> !main.getGridManager().gridSetup.downloadRunning());
		consentTool = main.getConsentTool();
	}

	@After
	public void tearDown() {
		backend.stop();
		Reset.funNetworks();
	}

	@Test
	public void gridConsentsAreShownStoredAndAnsweredUntilTheyExpire() {
		// A birth year 20 years back passes the age gate; with no answers stored yet, the tool
		// asks to be shown as a first time with new consents.
		main.getAgeGateInfo().setUserBirthYear(main, main.getBqTracker(), Calendar.getInstance().get(Calendar.YEAR) - 20);
		assertEquals(EnumSet.of(ConsentToolShow.SHOW, ConsentToolShow.FIRST_TIME, ConsentToolShow.NEW_CONSENT),
				consentTool.getShowConsentTool());
		assertEquals("[ads:false, af:false]", sorted(consentTool.getConsents(ConsentFromSceneType.START)));
		// AppsFlyer tracking is refused with CONSENT_FAILED until the af consent has been given.
		assertEquals(AdapterSkipReason.CONSENT_FAILED, AgeGateInfo.canTrackAppsFlyer("af", main));

		consentTool.setConsents(Arrays.asList(new GameEngineConsentDto("af", "AppsFlyer", true),
				new GameEngineConsentDto("ads", "Ads", false)));
		// The change event is counted only after the main looper has run its queued work.
		ShadowLooper.idleMainLooper();
		assertEquals(1, consentEvents);
		assertEquals(EnumSet.of(ConsentToolShow.NO_SHOW), consentTool.getShowConsentTool());
		assertTrue(consentTool.haveConsent("af"));
		assertFalse(consentTool.haveConsent("ads"));
		assertTrue(consentTool.getDeviceTracking());
		assertEquals(AdapterSkipReason.PASSED, AgeGateInfo.canTrackAppsFlyer("af", main));
		assertEquals("[ads:false, af:true]", sorted(consentTool.getConsents(ConsentFromSceneType.SETTINGS)));
		// setDeviceTracking applies the stored af consent, so the AppsFlyer instance reset in
		// setUp reports tracking as enabled.
		main.getAppsFlyerTracker().setDeviceTracking();
		assertFalse(AppsFlyerLib.getInstance().isDeviceTrackingDisabled());

		// 31 days on: the verified clock never goes back
		Util.getAppSharedPreferences(main).edit().putLong("lastVerifiedTs", System.currentTimeMillis() + 31L * 24 * 60 * 60 * 1000).commit();
		// The grid's 30-day validity is exceeded by the 31 days added, so the tool asks to be
		// shown again with EXPIRED_CONSENT_TIME but no FIRST_TIME, and the af consent no longer
		// counts.
		assertEquals(EnumSet.of(ConsentToolShow.SHOW, ConsentToolShow.EXPIRED_CONSENT_TIME), consentTool.getShowConsentTool());
		assertFalse(consentTool.haveConsent("af"));
		assertFalse(consentTool.getDeviceTracking());
		// an expired consent is handed to the engine unapproved
		assertEquals("[ads:false, af:false]", sorted(consentTool.getConsents(ConsentFromSceneType.START)));
	}

	@Test
	public void withoutAPassedAgeGateNothingIsShownOrConsentedAndUnknownConsentsAreDropped() {
		// No birth year has been given, so the age gate fails, nothing is offered and consent is
		// not reported as required.
		assertEquals(EnumSet.of(ConsentToolShow.NO_SHOW, ConsentToolShow.AGE_GATE_FAIL), consentTool.getShowConsentTool());
		assertTrue(consentTool.getConsents(ConsentFromSceneType.SETTINGS).isEmpty());
		assertFalse(consentTool.isConsentRequired());

		consentTool.setConsents(Arrays.asList(new GameEngineConsentDto("af", "AppsFlyer", true),
				new GameEngineConsentDto("other", "Other", true)));
		ShadowLooper.idleMainLooper();
		// One change event still fires even though, with the age gate failed, af is not yet
		// counted as consented.
		assertEquals(1, consentEvents);
		assertFalse(consentTool.haveConsent("af"));
		assertFalse(consentTool.getDeviceTracking());

		// Passing the age gate with 1990 makes the stored af answer count. The other id, which the
		// grid does not list, is not kept, and the tool asks to be shown again without FIRST_TIME.
		main.getAgeGateInfo().setUserBirthYear(main, main.getBqTracker(), 1990);
		assertTrue(consentTool.haveConsent("af"));
		assertFalse(consentTool.haveConsent("other"));
		assertEquals(EnumSet.of(ConsentToolShow.SHOW, ConsentToolShow.NEW_CONSENT), consentTool.getShowConsentTool());
	}

	/**
	 * Puts each consent's toString in a TreeSet so the comparison does not depend on list order;
	 * for example ads:false and af:true give "[ads:false, af:true]", and equal entries collapse
	 * into one.
	 */
	private static String sorted(List<GameEngineConsentDto> consents) {
		TreeSet<String> names = new TreeSet<>();
		for (GameEngineConsentDto consent : consents) {
			names.add(consent.toString());
		}
		return names.toString();
	}
}
