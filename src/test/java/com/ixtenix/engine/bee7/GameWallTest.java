package com.ixtenix.engine.bee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import com.gameengine.GameEngine;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.db.BigQueryEventDatabase;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.gamewall.GameWallManager;
import com.ixtenix.gamewall.R;
import com.ixtenix.gamewall.ui.views.GWUnit;
import com.ixtenix.gamewall.utils.CommonUtils;
import com.ixtenix.testing.Reset;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameWallTest {

	static final String MINI_GAMES = "[{\"id\":\"race\",\"name\":\"Race\"},"
			+ "{\"id\":\"vault\",\"name\":\"vault\",\"type\":\"vault\",\"opened\":false,\"requiredKey\":5,\"currentKey\":2}]";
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
		GameEngine.clearMessages();
		installApp("com.example.farm");
	}

	private void start() {
		main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		publisher = main.getBee7Publisher();
		GameEngine.clearMessages();
	}

	private void startWithGrid() {
		start();
		publisher.StartPublisher(MINI_GAMES);
		publisher.updatePromoConfiguration(GRID);
		ShadowLooper.idleMainLooper();
		GameEngine.clearMessages();
	}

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
		ViewGroup wall = main.findViewById(R.id.constraint_gamewall_main);
		assertEquals("[race, vault, reward]", tiles(wall, 1).toString());
		assertEquals("[com.example.run, com.example.farm]", tiles(wall, 3).toString());
		screenshot("target/gamewall.png");

		publisher.HideGameWall();
		assertEquals("[OnGameWallClose ]", sent().toString());
		assertFalse(publisher.isGameWallVisible());
		assertEquals(View.GONE, wall.getVisibility());

		publisher.ShowGameWall();
		GameEngine.clearMessages();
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
		assertEquals("[OpenMinigame race]", sent().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// the engine closes the wall behind the mini game
		publisher.HideGameWall();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(publisher.isGameWallVisible());
	}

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
		ViewGroup row = (ViewGroup) ((ViewGroup) wall.findViewById(R.id.linear_gamewall_units)).getChildAt(index);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < row.getChildCount(); i++) {
			ids.add(((GWUnit) row.getChildAt(i)).getItemData().getAppId());
		}
		return ids;
	}

	private GWUnit tile(String appId) {
		return find(main.findViewById(R.id.constraint_gamewall_main), appId);
	}

	private static GWUnit find(View view, String appId) {
		if (view instanceof GWUnit && ((GWUnit) view).getItemData() != null
				&& appId.equals(((GWUnit) view).getItemData().getAppId())) {
			return (GWUnit) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GWUnit found = find(((ViewGroup) view).getChildAt(i), appId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void screenshot(String file) throws Exception {
		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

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
