/*
 * Checks the soft views that the handler opens from negative codes. Each view shows in a dialog
 * that pauses the activity while it is open. Code -4 opens the offers view, and code -3 opens a
 * stored grid page only while the activity is resumed. Code -7 refuses an interstitial that was
 * not preloaded and tells the engine the dialog was cancelled. The grid test also expects one soft
 * view at a time, and on close: the activity resumed, the stored page index dropped, and the grid
 * button refreshed.
 */
package com.ixtenix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.gameengine.GameEngine;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.gui.view.nonwardrobe.OffersViewHelper;
import com.ixtenix.testing.Reset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoftViewHandlerTest {

	/**
	 * The page address already has a query, so the opened URL must continue it with &requestTs=.
	 */
	private static final String GRID_PAGE = "http://127.0.0.1/grid/index.html?a=1";

	private ActivityController<EngineHelper> controller;
	private EngineHelper main;
	private SoftViewHandler handler;

	@Before
	public void setUp() {
		Reset.eventBus();
		Reset.funNetworks();
		GameEngine.clearMessages();
		controller = Robolectric.buildActivity(EngineHelper.class).setup();
		main = controller.get();
		handler = main.getSoftViewHandler();
		// Lets work posted during setup run before each test begins.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void gridPageOpensInAFullScreenDialogPausingTheEngineAndClosingResumesItAndRefreshesTheButton() throws Exception {
		// a stored grid with its page and one button
		Util.getGridSharedPreferences(main).edit().putString("gridHtmlUrl", GRID_PAGE).commit();
		// The stored page is 3, so the page opens at the next one, giving startAt=4 below.
		main.getSharedPreferences("prefs", 0).edit().putString("buttons", "[\"http://127.0.0.1/b60.png\"]")
				.putLong("lastGridDownload", 1).putInt("gridPage", 3).commit();

		main.findViewById(R.id.gridButton).performClick();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView webView = dialog.findViewById(com.ixtenix.funnetworks.R.id.gridWebView);
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(GRID_PAGE + "&requestTs="));
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("&startAt=4"));
		// An open soft view both pauses the activity and marks the app as soft-paused.
		assertTrue(main.isPaused());
		assertTrue(handler.isAppSoftPaused());

		// one soft view at a time
		assertNull(handler.checkAndOpenSoftView(-4));

		// The refresh may finish after background work, so the test waits on a latch instead of
		// asserting at once.
		CountDownLatch buttonRefreshed = new CountDownLatch(1);
		main.getGridManager().setOnGridReadyCallback(buttonRefreshed::countDown);
		// tap sends a down and an up touch event instead of calling performClick.
		tap(dialog.findViewById(com.ixtenix.funnetworks.R.id.closeGridHtml));
		assertFalse(dialog.isShowing());
		assertFalse(handler.isAppSoftPaused());
		assertFalse(main.isPaused());
		// the stored page is past the single button: forgotten
		assertFalse(main.getSharedPreferences("prefs", 0).contains("gridPage"));
		// Up to 100 rounds of 20 ms, about two seconds, each one also running main-thread posts so
		// the callback can arrive.
		for (int i = 0; i < 100 && buttonRefreshed.getCount() > 0; i++) {
			buttonRefreshed.await(20, TimeUnit.MILLISECONDS);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(0, buttonRefreshed.getCount());
	}

	@Test
	public void nothingOpensWhileTheActivityIsPausedOrWithoutAGridPage() {
		// No grid page is stored yet, so nothing opens.
		assertNull(handler.checkAndOpenSoftView(-3));

		Util.getGridSharedPreferences(main).edit().putString("gridHtmlUrl", GRID_PAGE).commit();
		controller.pause();
		// A page is stored, but a paused activity still opens nothing and shows no dialog.
		assertNull(handler.checkAndOpenSoftView(-3));
		assertNull(ShadowDialog.getLatestDialog());

		controller.resume();
		// Resumed with a page stored, the same code now opens a view.
		assertNotNull(handler.checkAndOpenSoftView(-3));
	}

	@Test
	public void offersViewOpensWithNoOffersAndClosesOnBack() {
		// -4 needs no stored data; with no offers loaded, the list is empty and the "none" message
		// shows.
		assertNotNull(handler.checkAndOpenSoftView(-4));
		Dialog dialog = ShadowDialog.getLatestDialog();
		View offers = dialog.findViewById(com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R.id.offersViewInclude);
		assertEquals(View.VISIBLE, offers.findViewById(com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R.id.offersHeaderText).getVisibility());
		assertEquals(View.VISIBLE, offers.findViewById(com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R.id.offersNone).getVisibility());
		assertEquals(0, ((android.view.ViewGroup) offers.findViewById(com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R.id.offersList)).getChildCount());
		assertTrue(main.isPaused());

		// Back closes the dialog, resumes the activity and detaches the offers view from it.
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
		assertFalse(main.isPaused());
		assertNull(dialog.findViewById(com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R.id.offersViewInclude));

		// the close button closes it too
		handler.checkAndOpenSoftView(-4);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R.id.offersClose).performClick();
		assertFalse(dialog.isShowing());
		// Closing through the button also clears the soft-pause flag.
		assertFalse(handler.isAppSoftPaused());
	}

	@Test
	public void o7InterstitialThatIsNotPreloadedIsRefusedAndTheEngineIsTold() {
		// -7 yields null, no dialog and no pause, and the engine's last message is the cancel
		// notice.
		assertNull(handler.checkAndOpenSoftView(-7));
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(main.isPaused());
		assertEquals("NativeInterface _NativeDialogCancelled ", GameEngine.getMessages().get(GameEngine.getMessages().size() - 1).toString());
	}

	/**
	 * Sends down and up at the same instant at point (1,1) inside the view, with no meta state.
	 */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
