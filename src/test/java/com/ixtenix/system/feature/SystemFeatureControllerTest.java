/*
 * Checks that SystemFeatureController reports vibration only while the VIBRATE permission is
 * granted. It also checks that MEDIUM runs the vibrator for 50 ms at the amplitude asserted below
 * and that NO_VIBRATE cancels it.
 */
package com.ixtenix.system.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.gameengine.GameEngine;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.system.feature.vibrate.VibrateSystemFeature;
import com.ixtenix.testing.Reset;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class SystemFeatureControllerTest {

	@Before
	public void setUp() {
		Reset.eventBus();
		GameEngine.clearMessages();
	}

	@Test
	public void vibrateReachesTheVibratorWithTheTypesAmplitudeAndNeedsThePermission() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the controller is built, so the first check sees the permission.
		shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
		SystemFeatureController controller = Robolectric.buildActivity(EngineHelper.class).create().get()
				.getSystemFeatureController();
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE));

		assertTrue(controller.hasSystemFeature(SystemFeatureController.VIBRATE));
		controller.vibrate(VibrateSystemFeature.MEDIUM);
		assertTrue(vibrator.isVibrating());
		// MEDIUM vibrates for 50 ms.
		assertEquals(50, vibrator.getMilliseconds());
		// Robolectric keeps the last effect's segments (one step at MEDIUM's amplitude) in a protected field
		Field segments = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
		segments.setAccessible(true);
		// The field is static, hence get(null); the recorded segments must match a one-shot of 50
		// ms at amplitude 170.
		assertEquals(((VibrationEffect.Composed) VibrationEffect.createOneShot(50, 170)).getSegments(), segments.get(null));
		controller.vibrate(VibrateSystemFeature.NO_VIBRATE);
		assertTrue(vibrator.isCancelled());

		// An unknown feature name is reported as absent.
		assertFalse(controller.hasSystemFeature("flashlight"));
		shadowOf(app).denyPermissions(Manifest.permission.VIBRATE);
		// Denying the permission after the controller was built makes the check fail, so the
		// permission is checked on each call rather than once at creation.
		assertFalse(controller.hasSystemFeature(SystemFeatureController.VIBRATE));
	}
}
