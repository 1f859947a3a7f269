/*
 * Tests how DisplayObstructionsHelper turns a notch listed in the grid into the obstruction JSON
 * for the engine and into safe-area insets. The config gives 360 × 640 dp at xhdpi, which is 720 ×
 * 1280 px in portrait. setUp serves a grid holding NOTCH under dOC, starts the game and waits for
 * the portrait JSON. orientation() requests each rotation and applies the same config again, and
 * the expected rectangle moves and turns with the screen.
 */
package com.ixtenix.funnetworks.ui.obstructions;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static com.ixtenix.testing.Await.await;

import android.view.WindowManager;

import com.gameengine.GameEngine;
import com.ixtenix.backend.BackendStandIn;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.testing.Reset;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DisplayObstructionsHelperTest {

	// a notch 180 px wide and 60 px high at the top of the 720 x 1280 px portrait screen
	private static final String NOTCH = "{\"o\":\"PORTRAIT\",\"ob\":[{\"r\":\"270 0 450 60\",\"t\":false}]}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BackendStandIn backend;
	private EngineHelper main;

	/** Starts the game; the grid that the backend serves holds the notch. */
	@Before
	public void setUp() throws Exception {
		Reset.eventBus();
		Reset.funNetworks();
		GameEngine.clearMessages();
		File gridFile = folder.newFile("grid.json");
		Files.write(gridFile.toPath(), ("{\"dOC\": " + NOTCH + "}").getBytes(StandardCharsets.UTF_8));
		backend = new BackendStandIn().start().serveGrid(gridFile);
		FunNetworks.setBaseUrl(backend.url());
		main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		// r reads left, top, right, bottom: "270 0 450 60" gives x 270, y 0, width 450 − 270 = 180
		// and height 60, the portrait JSON awaited here.
		await(() -> json(1, 270, 0, 180, 60).equals(main.getDisplayObstructionsInfoJson()));
	}

	@After
	public void tearDown() {
		backend.stop();
		Reset.funNetworks();
	}

	@Test
	public void gridNotchReachesTheEngineJsonAndSafeAreaInEachOrientationAndTheNextStart() {
		// The window is set to lay out into short-edge cutouts.
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
				main.getWindow().getAttributes().layoutInDisplayCutoutMode);
		assertEquals(json(1, 270, 0, 180, 60), main.getDisplayObstructionsInfoJson());
		// In portrait the notch is on top, so the top inset is its 60 px height.
		assertSafeArea(60, 0);

		orientation(SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		// Upside down, the notch sits at the bottom: y = 1280 − 60 = 1220, and x = 720 − 450 =
		// 270; neither the top nor the left edge is covered, so both insets are 0.
		assertEquals(json(2, 270, 1220, 180, 60), main.getDisplayObstructionsInfoJson());
		assertSafeArea(0, 0);

		orientation(SCREEN_ORIENTATION_LANDSCAPE);
		// In landscape the notch is on the left, so width and height swap: x 0, y 270, width 60,
		// height 180, and the left inset is 60.
		assertEquals(json(3, 0, 270, 60, 180), main.getDisplayObstructionsInfoJson());
		assertSafeArea(0, 60);

		orientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		// In reverse landscape it is on the right: x = 1280 − 60 = 1220, y = 720 − 450 = 270, and
		// both insets are 0.
		assertEquals(json(4, 1220, 270, 60, 180), main.getDisplayObstructionsInfoJson());
		assertSafeArea(0, 0);

		// the next start reads the stored grid's notch when its window is attached
		DisplayObstructionsHelper.initDisplayObstructionsOnRemoteConfigChange(main, null);
		// A new activity reads the stored grid's notch when its window is attached, and the
		// portrait JSON is read back through main again.
		Robolectric.buildActivity(EngineHelper.class).setup();
		assertEquals(json(1, 270, 0, 180, 60), main.getDisplayObstructionsInfoJson());
	}

	@Test
	public void unreadableOrNonPortraitRemoteConfigGivesNoObstructions() {
		// A config cut off mid-object cannot be parsed, so the result is orientation 1 with no
		// obstructions.
		DisplayObstructionsHelper.initDisplayObstructionsOnRemoteConfigChange(main, "{\"o\":");
		assertEquals("{\"orientation\":1,\"obstructions\":[]}", main.getDisplayObstructionsInfoJson());
		assertSafeArea(0, 0);

		// A config with any orientation other than PORTRAIT also gives an empty obstruction list.
		DisplayObstructionsHelper.initDisplayObstructionsOnRemoteConfigChange(main, NOTCH.replace("PORTRAIT", "LANDSCAPE_LEFT"));
		assertEquals("{\"orientation\":1,\"obstructions\":[]}", main.getDisplayObstructionsInfoJson());
	}

	/**
	 * Applies NOTCH again after each request, so the rectangle is worked out for the orientation
	 * just requested.
	 */
	private void orientation(int requested) {
		main.setRequestedOrientation(requested);
		DisplayObstructionsHelper.initDisplayObstructionsOnRemoteConfigChange(main, NOTCH);
	}

	private static void assertSafeArea(int top, int left) {
		assertEquals(top, DisplayObstructionsHelper.getSafeAreaTop());
		assertEquals(left, DisplayObstructionsHelper.getSafeAreaLeft());
	}

	/**
	 * Builds the expected JSON with keys in a fixed order and transparent false; the tests compare
	 * strings, so key order matters.
	 */
	private static String json(int orientation, int x, int y, int width, int height) {
		return "{\"orientation\":" + orientation + ",\"obstructions\":[{\"x\":" + x + ",\"y\":" + y
				+ ",\"width\":" + width + ",\"height\":" + height + ",\"transparent\":false}]}";
	}
}
