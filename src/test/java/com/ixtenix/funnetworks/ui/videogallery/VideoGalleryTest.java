/*
 * Tests VideoGallery.openVideoGallery as it chooses between an in-game WebView dialog and an
 * ACTION_VIEW intent for a YouTube video. setUp clears HandlerFactory's handlers and has the
 * backend answer /gallery with a page. start serves a grid, starts the game and registers a
 * YouTube activity for the video address. The callback records each start and finish in calls, and
 * settle runs the gallery's handler looper and then the main looper. The first test covers a
 * served o7internal address, a plain video address and an empty address that falls back to the
 * grid's redirect. The second shows that an unserved o7internal address with no redirect opens
 * nothing.
 */
package com.ixtenix.funnetworks.ui.videogallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ixtenix.testing.Await.await;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.gameengine.GameEngine;
import com.ixtenix.backend.BackendStandIn;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.videogallery.webview.VideoGalleryDialog;
import com.ixtenix.funnetworks.util.HandlerFactory;
import com.ixtenix.testing.Reset;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest {

	/**
	 * Used both as the grid's redirect and as a direct address, and it is the address the YouTube
	 * activity is registered for.
	 */
	private static final String YOUTUBE = "https://www.youtube.com/watch?v=tt1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BackendStandIn backend;
	private ActivityController<EngineHelper> controller;
	private EngineHelper main;
	/**
	 * Records callback calls in order, so the final check shows how starts and finishes
	 * interleave.
	 */
	private final List<String> calls = new ArrayList<>();
	private final VideoGalleryCallback callback = new VideoGalleryCallback() {
		@Override
		public void onVideoGalleryStart() {
			calls.add("start");
		}

		@Override
		public void onVideoGalleryFinish() {
			calls.add("finish");
		}
	};

	@Before
	public void setUp() throws Exception {
		Reset.eventBus();
		Reset.funNetworks();
		GameEngine.clearMessages();
		// the gallery's background thread belongs to the test that started it
		Field handlers = HandlerFactory.class.getDeclaredField("handlers");
		// The map is static, so clearing it by reflection drops handlers left over from an earlier
		// test.
		handlers.setAccessible(true);
		((Map<?, ?>) handlers.get(null)).clear();
		backend = new BackendStandIn().start();
		// /gallery is answered with 200 and a small page; /missing, used in the second test, is
		// not routed.
		backend.route("/gallery", request -> new BackendStandIn.Answer(200, "<html>videos</html>"));
		FunNetworks.setBaseUrl(backend.url());
	}

	/** Starts the game over a grid that the backend serves. */
	private void start(String grid) throws Exception {
		File gridFile = folder.newFile("grid.json");
		Files.write(gridFile.toPath(), grid.getBytes(StandardCharsets.UTF_8));
		backend.serveGrid(gridFile);
		controller = Robolectric.buildActivity(EngineHelper.class).setup();
		main = controller.get();
		ResolveInfo youtubeApp = new ResolveInfo();
		youtubeApp.activityInfo = new ActivityInfo();
		youtubeApp.activityInfo.packageName = "com.google.android.youtube";
		youtubeApp.activityInfo.name = "WatchActivity";
		// Without this entry no activity resolves the video address, so the ACTION_VIEW intent
		// could not be started.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE)), youtubeApp);
	}

	@After
	public void tearDown() {
		backend.stop();
		Reset.funNetworks();
	}

	@Test
	public void internalUrlOpensTheWebViewDialogOtherUrlsAndTheGridsRedirectOpenYoutube() throws Exception {
		start("{\"videoGalleryRedirectUrl\": \"" + YOUTUBE + "\"}");
		// The redirect from the grid is awaited in prefs before the gallery is opened, because the
		// last opening depends on it.
		await(() -> main.getSharedPreferences("prefs", 0).contains("videoGalleryRedirectUrl"));
		main.getVideoGallery().openVideoGallery(backend.url() + "/gallery/o7internal", "room1", callback);
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof VideoGalleryDialog);
		assertTrue(dialog.isShowing());
		WebView webView = dialog.findViewById(R.id.videoGalleryWebView);
		// The dialog loads the address with the o7internal segment removed: …/gallery/o7internal
		// becomes …/gallery/.
		assertEquals(backend.url() + "/gallery/", shadowOf(webView).getLastLoadedUrl());
		// Back closes the dialog, which records the first finish.
		dialog.onBackPressed();
		settle();
		assertTrue(!dialog.isShowing());

		// A plain address opens an ACTION_VIEW intent for it instead of the dialog.
		main.getVideoGallery().openVideoGallery(YOUTUBE, callback);
		settle();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(YOUTUBE, started.getDataString());
		// back in the game from the video
		controller.pause().resume();

		// An empty address falls back to the grid's redirect, so the same video is opened again.
		main.getVideoGallery().openVideoGallery("", callback);
		settle();
		assertEquals(YOUTUBE, shadowOf(main).getNextStartedActivity().getDataString());

		// Five entries: start and finish for the dialog, start for the first video with its finish
		// after the pause and resume, and start for the last video, which gets no finish because
		// the test ends there.
		assertEquals("[start, finish, start, finish, start]", calls.toString());
	}

	@Test
	public void unservedInternalUrlWithoutRedirectOpensNothing() throws Exception {
		start("{}");
		// The backend does not serve this address and the grid gives no redirect, so no dialog, no
		// intent and no callback follow.
		main.getVideoGallery().openVideoGallery(backend.url() + "/missing/o7internal", callback);
		settle();

		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(calls.isEmpty());
	}

	/**
	 * The gallery's own looper runs first, then the main looper, so work it hands to the main
	 * thread also runs before the checks.
	 */
	private static void settle() {
		shadowOf(HandlerFactory.createHandler(VideoGallery.class).getLooper()).idle();
		ShadowLooper.idleMainLooper();
	}
}
