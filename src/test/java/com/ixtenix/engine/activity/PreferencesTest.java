/*
 * Robolectric tests of the Preferences screen. It is opened either through EngineHelper's settings
 * action or built directly. The tests check which preference entries exist under the release and
 * DEVEL build types, that the devBackend checkbox switches FunNetworks.useDevelServer, that the
 * consume entry writes a log line, and that the notifications checkbox writes the "pnp" flag in
 * the "prefs" shared preferences. The build type is swapped through reflection on AppConfig.
 * tearDown puts the saved type back and deletes the dev backend marker file, so one test's changes
 * do not reach the next.
 */
package com.ixtenix.engine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.gameengine.GameEngine;
import com.ixtenix.engine.EngineApplication;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.testing.Reset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * Build type read in setUp before any test changes it, so tearDown can write the same value
	 * back.
	 */
	private int buildType;

	@Before
	public void setUp() {
		Reset.eventBus();
		Reset.funNetworks();
		GameEngine.clearMessages();
		buildType = AppConfig.getO7BuildType();
	}

	@After
	public void tearDown() throws Exception {
		// Restores the build type first, then deletes the marker file; a marker left behind would
		// keep the devel backend locked on in the next test.
		setBuildType(buildType);
		FunNetworks.getDevBackendMarker().delete();
		Reset.funNetworks();
	}

	@Test
	public void releaseScreenFromTheEngineShowsTheDebugInfoOnly() {
		EngineHelper main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		main.showSettingsActivity();
		// showSettingsActivity must have started exactly this activity; its intent is then reused
		// to build Preferences, so whatever it carries reaches the screen.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();

		// this store has no push of its own, and a release build no development category
		assertNull(preferences.findPreference("notifications_category"));
		assertNull(preferences.findPreference("development"));
		String summary = preferences.findPreference("debugInfo").getSummary().toString();
		// The uid is taken from FunNetworks.getUDID at assertion time, so the check holds whatever
		// id this run generated; the summary is passed as the message so a failure prints it.
		assertTrue(summary, summary.contains("uid: " + FunNetworks.getUDID()));
		assertTrue(summary, summary.endsWith("Store: baidu\nis purchased: false"));
	}

	@Test
	public void develScreenListsTheAdProvidersTogglesTheDevelBackendAndConsumes() throws Exception {
		EngineHelper main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		// Store data starts loading for one product before the screen exists; the consume click
		// further down is expected to log "consume null".
		main.getPurchaseManagerWrapper().startLoadingStoreData("com.ixtenix.herodash.tokens.pack_1");
		// Set after EngineHelper is built but before Preferences, so only the preferences screen
		// is built under DEVEL.
		setBuildType(AppConfig.DEVEL);
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();

		assertNotNull(preferences.findPreference("adProvider_BANNER"));
		assertNotNull(preferences.findPreference("adProvider_NATIVE_AD"));

		click(preferences, "devBackend");
		assertTrue(FunNetworks.useDevelServer());
		// Each click flips the server choice: the first turns the devel server on, this second one
		// turns it off again.
		click(preferences, "devBackend");
		assertFalse(FunNetworks.useDevelServer());

		// while the marker file exists the devel backend cannot be turned off
		click(preferences, "devBackend");
		// File.createNewFile returns true only if the file did not exist yet, so this also proves
		// tearDown removed the marker left by an earlier test.
		assertTrue(FunNetworks.getDevBackendMarker().createNewFile());
		click(preferences, "devBackend");
		assertTrue(((CheckBoxPreference) preferences.findPreference("devBackend")).isChecked());

		// Clears earlier log entries so the search below only finds what the consume click logged.
		ShadowLog.clear();
		click(preferences, "consume");
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("consume null")));
	}

	@Test
	public void pushTogglesWhenTheUserHasAPushSetting() {
		Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the flag is stored before the activity below reads it.
		context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("pnp", true).commit();
		EngineApplication.nativeActivity = null;
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();

		click(preferences, "notifications");
		// Reading with the opposite default (true here, false below) makes the check fail if the
		// key were missing instead of written.
		assertFalse(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("pnp", true));
		click(preferences, "notifications");
		assertTrue(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("pnp", false));
	}

	/**
	 * findPreference returns null for an unknown key, so a wrong key fails here with a
	 * NullPointerException instead of a silent no-op.
	 */
	private static void click(Preferences preferences, String key) {
		Preference preference = preferences.findPreference(key);
		preference.performClick(preferences.getPreferenceScreen());
	}

	/**
	 * Writes AppConfig's private static O7_BUILD_TYPE through reflection; the field argument of
	 * setInt is null because the field is static.
	 */
	private static void setBuildType(int type) throws Exception {
		Field field = AppConfig.class.getDeclaredField("O7_BUILD_TYPE");
		field.setAccessible(true);
		field.setInt(null, type);
	}
}
