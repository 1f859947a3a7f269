package com.ixtenix.funnetworks.ui.obstructions;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.WindowManager;

import com.gameengine.GameEngine;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.testing.Reset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DisplayObstructionsHelperTest {

	// a notch 180 px wide and 60 px high at the top of the 720 x 1280 px portrait screen
	private static final String NOTCH = "{\"o\":\"PORTRAIT\",\"ob\":[{\"r\":\"270 0 450 60\",\"t\":false}]}";

	private EngineHelper main;

	@Before
	public void setUp() {
		Reset.eventBus();
		GameEngine.clearMessages();
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString(DisplayObstructionsHelper.PREFS_DISPLAY_OBSTRUCTIONS_INFO_CONFIG_JSON, NOTCH).commit();
		main = Robolectric.buildActivity(EngineHelper.class).setup().get();
	}

	@Test
	public void remoteConfigNotchReachesTheEngineJsonAndSafeAreaInEachOrientation() {
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
				main.getWindow().getAttributes().layoutInDisplayCutoutMode);
		// read from the stored remote config when the window was attached
		assertEquals(json(1, 270, 0, 180, 60), main.getDisplayObstructionsInfoJson());
		assertSafeArea(60, 0);

		orientation(SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		assertEquals(json(2, 270, 1220, 180, 60), main.getDisplayObstructionsInfoJson());
		assertSafeArea(0, 0);

		orientation(SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(json(3, 0, 270, 60, 180), main.getDisplayObstructionsInfoJson());
		assertSafeArea(0, 60);

		orientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		assertEquals(json(4, 1220, 270, 60, 180), main.getDisplayObstructionsInfoJson());
		assertSafeArea(0, 0);

		orientation(SCREEN_ORIENTATION_PORTRAIT);
		assertEquals(json(1, 270, 0, 180, 60), main.getDisplayObstructionsInfoJson());
	}

	@Test
	public void unreadableOrNonPortraitRemoteConfigGivesNoObstructions() {
		DisplayObstructionsHelper.initDisplayObstructionsOnRemoteConfigChange(main, "{\"o\":");
		assertEquals("{\"orientation\":1,\"obstructions\":[]}", main.getDisplayObstructionsInfoJson());
		assertSafeArea(0, 0);

		DisplayObstructionsHelper.initDisplayObstructionsOnRemoteConfigChange(main, NOTCH.replace("PORTRAIT", "LANDSCAPE_LEFT"));
		assertEquals("{\"orientation\":1,\"obstructions\":[]}", main.getDisplayObstructionsInfoJson());
	}

	private void orientation(int requested) {
		main.setRequestedOrientation(requested);
		DisplayObstructionsHelper.initDisplayObstructionsOnRemoteConfigChange(main, NOTCH);
	}

	private static void assertSafeArea(int top, int left) {
		assertEquals(top, DisplayObstructionsHelper.getSafeAreaTop());
		assertEquals(left, DisplayObstructionsHelper.getSafeAreaLeft());
	}

	private static String json(int orientation, int x, int y, int width, int height) {
		return "{\"orientation\":" + orientation + ",\"obstructions\":[{\"x\":" + x + ",\"y\":" + y
				+ ",\"width\":" + width + ",\"height\":" + height + ",\"transparent\":false}]}";
	}
}
