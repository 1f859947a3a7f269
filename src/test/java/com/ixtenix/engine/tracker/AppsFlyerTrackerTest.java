/*
 * Tests check how EngineHelper's AppsFlyerTracker sets the "san_gate" additional-data value and
 * the device-tracking switch of the AppsFlyerLib singleton. These are decided by the age-gate
 * state and the stored ad-tracking setting. setUp resets the event bus, the engine messages and
 * the singleton's static instance so that each test gets a fresh AppsFlyerLib.
 */
package com.ixtenix.engine.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.gameengine.GameEngine;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.testing.Reset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTrackerTest {

	@Before
	public void setUp() {
		Reset.eventBus();
		GameEngine.clearMessages();
		Reset.staticField(AppsFlyerLib.class, "instance");
	}

	@Test
	public void startTrackingPassesTheSanGateFlagOfTheAgeGateAndStartsAppsFlyer() {
		// the age gate has not been used yet: the install is sanitised
		EngineHelper main = Robolectric.buildActivity(EngineHelper.class).create().get();
		// Creating the activity is enough to start tracking.
		assertTrue(AppsFlyerLib.getInstance().isTracking());
		assertEquals("true", AppsFlyerLib.getInstance().getAdditionalData().get("san_gate"));

		main.getAgeGateInfo().setAgeGateState(AgeGateState.AGE_GATE_PASSED, 1990);
		main.getAppsFlyerTracker().startTracking();
		// startTracking recomputes the flag on each call: a passed age gate gives "false".
		assertEquals("false", AppsFlyerLib.getInstance().getAdditionalData().get("san_gate"));

		// outside consent countries the in-app ad tracking switch decides
		AgeGateInfo.setAdTrackingEnabledStatus(false, main);
		main.getAppsFlyerTracker().startTracking();
		// With ad tracking switched off, the flag goes back to "true" even though the age gate was
		// passed.
		assertEquals("true", AppsFlyerLib.getInstance().getAdditionalData().get("san_gate"));
	}

	@Test
	public void aStoredRefusalOfDeviceTrackingHoldsOnTheFirstLaunch() {
		EngineHelper main = Robolectric.buildActivity(EngineHelper.class).create().get();
		// the user passed the age gate and switched ad tracking off; the first launch is not yet recorded
		main.getAgeGateInfo().setAgeGateState(AgeGateState.AGE_GATE_PASSED, 1990);
		AgeGateInfo.setAdTrackingEnabledStatus(false, main);
		// Emptying "AppsFlyerPref" makes the next conversion callback count as the first launch.
		main.getSharedPreferences("AppsFlyerPref", Context.MODE_PRIVATE).edit().clear().commit();

		// The install-conversion callback is called directly with empty data, and the stored
		// refusal disables device tracking at that point.
		AppsFlyerLib.getInstance().getConversionListener().onInstallConversionDataLoaded(new HashMap<String, String>());
		assertTrue(AppsFlyerLib.getInstance().isDeviceTrackingDisabled());
	}
}
