/*
 * Checks the user-centre login and the legal page opener under Robolectric. The login test starts
 * the store's first load, signs in with an id, and expects that id as the open id both in memory
 * and in the shared preferences. The page test asks for an unknown page name and then a known one.
 * It expects only the known name to start the law web view activity, which must load a privacy
 * page that ships in the app's assets.
 */
package com.bradedex.demand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.gameengine.GameEngine;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.testing.Reset;
import com.jkjoy.Initialization;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

	@Before
	public void setUp() {
		// The event bus and the engine's message record are static, so each test resets them to
		// start empty.
		Reset.eventBus();
		GameEngine.clearMessages();
	}

	@Test
	public void loginThroughTheUserCentreStoresTheOpenId() {
		EngineHelper main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		// the store's first load starts the user centre and its login
		main.getPurchaseManagerWrapper().startLoadingStoreData("com.ixtenix.herodash.tokens.pack_1");

		// Signing in only works after the store load above has started the user centre.
		Initialization.signIn("dev-42");

		assertEquals("dev-42", BradedexRealize.UnitygetOpenid());
		assertEquals("dev-42", main.getSharedPreferences("Bradedex", Context.MODE_PRIVATE).getString("OpenId", null));
		// After login, the flag field holds the string "0".
		assertEquals("0", BradedexRealize.mBangData);
	}

	@Test
	public void showWebviewOpensTheAskedPageAndIgnoresOtherNames() throws Exception {
		EngineHelper main = Robolectric.buildActivity(EngineHelper.class).create().get();

		// An unknown page name starts no activity.
		BradedexRealize.showWebview("terms");
		assertNull(shadowOf(main).getNextStartedActivity());

		BradedexRealize.showWebview("policy");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TheLawWebview.class.getName(), intent.getComponent().getClassName());

		// The page activity is built from the captured intent, so it sees what the opener actually
		// sent.
		TheLawWebview page = Robolectric.buildActivity(TheLawWebview.class, intent).create().get();
		WebView webView = page.findViewById(page.getResources().getIdentifier("LawWebView", "id", page.getPackageName()));
		assertEquals("file:///android_asset/html/privacy.htm", shadowOf(webView).getLastLoadedUrl());
		// Opening the asset shows that the page the web view loaded exists; a missing file would
		// throw here.
		page.getAssets().open("html/privacy.htm").close();
	}
}
