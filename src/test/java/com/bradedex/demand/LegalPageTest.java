package com.bradedex.demand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.gameengine.GameEngine;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.testing.Reset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegalPageTest {

	@Before
	public void setUp() {
		Reset.eventBus();
		GameEngine.clearMessages();
	}

	@Test
	public void showWebviewOpensTheAskedPageAndIgnoresOtherNames() throws Exception {
		EngineHelper main = Robolectric.buildActivity(EngineHelper.class).create().get();

		BradedexRealize.showWebview("terms");
		assertNull(shadowOf(main).getNextStartedActivity());

		BradedexRealize.showWebview("policy");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TheLawWebview.class.getName(), intent.getComponent().getClassName());

		TheLawWebview page = Robolectric.buildActivity(TheLawWebview.class, intent).create().get();
		WebView webView = page.findViewById(page.getResources().getIdentifier("LawWebView", "id", page.getPackageName()));
		assertEquals("file:///android_asset/html/privacy.htm", shadowOf(webView).getLastLoadedUrl());
		page.getAssets().open("html/privacy.htm").close();
	}
}
