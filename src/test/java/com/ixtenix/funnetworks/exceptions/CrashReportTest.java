/*
 * Tests that crash reports are written to files, queued with the job scheduler and sent by
 * ExceptionSenderService to a BackendStandIn, and that each report file is deleted once handled.
 * setUp replaces the default uncaught-exception handler with one that records the throwable in
 * reachedPlatform, and tearDown puts the earlier handler back. The first test crashes a thread
 * after the game has started and expects a signed exception report at the backend. The second
 * posts a non-fatal exception in a release build against a backend whose answer names another
 * signatureMagic, and expects nothing to arrive while the file still goes. send plays the part of
 * the job scheduler by running the service directly on the queued work.
 */
package com.ixtenix.funnetworks.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.gameengine.GameEngine;
import com.ixtenix.backend.BackendStandIn;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.testing.Reset;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	/**
	 * Report path prefix: the first test reads the exception/ path under it, the second checks
	 * that nothing reached any path under it.
	 */
	private static final String REPORTS = "/rest/data/report/client/v1/";

	/**
	 * Captured when the test object is built, before setUp replaces it, so tearDown can restore
	 * the handler that was there.
	 */
	private final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
	private Throwable reachedPlatform;
	private BackendStandIn backend;
	private Context context;

	@Before
	public void setUp() {
		Reset.eventBus();
		Reset.funNetworks();
		GameEngine.clearMessages();
		context = RuntimeEnvironment.getApplication();
		// Android's own handler, which ends the process after the report is written
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reachedPlatform = e);
	}

	@After
	public void tearDown() {
		backend.stop();
		Thread.setDefaultUncaughtExceptionHandler(platformHandler);
		Reset.funNetworks();
	}

	@Test
	public void uncaughtExceptionIsWrittenPostedSignedAndRemoved() throws Exception {
		startBackend(new BackendStandIn());
		// The game's activity is started before the crash so its exception handling is in place;
		// the check after join shows the exception still reaches the handler set in setUp.
		Robolectric.buildActivity(EngineHelper.class).setup();
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		// join waits until the thread has died, which is after its uncaught-exception handling has
		// run, so the files exist when they are checked.
		crashing.join();
		assertTrue(reachedPlatform instanceof IllegalStateException);

		File report = new File(context.getFilesDir(), "exception.errorObject");
		JSONObject errorObject = new JSONObject(ExceptionSenderService.getStringFromFile(report.getPath()));
		assertTrue(new File(context.getExternalFilesDir(null), "O7stacktrace.txt").exists());

		// The ts written into the report goes into the work intent unchanged.
		send(report, "exception", errorObject.getLong("ts"));

		List<BackendStandIn.Request> received = backend.received(REPORTS + "exception/");
		assertEquals(1, received.size());
		// The report carries the device uid as a query parameter, and the first stack trace line
		// is the exception's toString form.
		assertEquals(Util.getUID(), received.get(0).query.get("uid"));
		assertEquals("java.lang.IllegalStateException: boom",
				new JSONObject(received.get(0).body).getJSONArray("stackTrace").getString(0));
		assertFalse(report.exists());
	}

	@Test
	public void reportTheBackendRefusesIsDropped() throws Exception {
		AppConfig.setO7BuildType("release");
		startBackend(new BackendStandIn("{\"signatureMagic\":\"ANOTHER_APP\"}"));
		// The empty Runnable is passed as the handler's first argument; only the handler's file
		// path is used later.
		TopExceptionHandler handler = new TopExceptionHandler(() -> { }, context);
		NonFatalReporting.setContext(context);
		NonFatalReporting.setTopExceptionHandler(handler);

		NonFatalReporting.postNonFatalException(new RuntimeException("not fatal"));
		// postNonFatalException writes its report to the handler's error object path, so the file
		// exists before sending.
		File report = new File(handler.getErrorObjectFilePath());
		assertTrue(report.exists());

		send(report, "non_fatal", new JSONObject(ExceptionSenderService.getStringFromFile(report.getPath())).getLong("ts"));

		// Nothing arrives under any report path, yet the file is gone, so a refused report is
		// dropped rather than kept for another try.
		assertTrue(backend.received(REPORTS).isEmpty());
		assertFalse(report.exists());
	}

	private void startBackend(BackendStandIn standIn) throws Exception {
		backend = standIn.start();
		FunNetworks.setBaseUrl(backend.url());
	}

	/** What the job scheduler does with the queued work: runs the service on it. */
	private void send(File report, String type, long ts) {
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Fails unless a job with id 648966 is pending, which shows the report was queued before
		// the service is run by hand.
		assertNotNull(scheduler.getPendingJob(648966));
		Intent work = new Intent()
				.putExtra(ExceptionSenderService.FILE_PATH, report.getPath())
				.putExtra(ExceptionSenderService.REPORT_TYPE, type)
				.putExtra(ExceptionSenderService.FLAVOR, AppConfig.BUILD_VENDOR)
				.putExtra(ExceptionSenderService.TIME_STAMP, ts);
		// onHandleWork runs synchronously on the test thread, so the backend requests and file
		// deletion are done when it returns.
		Robolectric.buildService(ExceptionSenderService.class).create().get().onHandleWork(work);
	}
}
