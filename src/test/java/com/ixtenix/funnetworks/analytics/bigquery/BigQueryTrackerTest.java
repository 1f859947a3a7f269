/*
 * Tests BigQueryTracker end to end against a local backend. Events are stored in
 * BigQueryEventDatabase, sent in signed batches to EVENTS, and deleted once accepted. setUp resets
 * FunNetworks, sets the build type to "release" and stores "gc" as the only active event group. It
 * then creates the tracker, runs init, and signals a grid load. Sending runs on background
 * threads, so tests poll the database count with await.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.ixtenix.backend.BackendStandIn;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.db.BigQueryEventDatabase;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.ixtenix.testing.Reset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BigQueryTrackerTest {

	private static final String EVENTS = "/rest/data/1/events";

	private Context context;
	private BackendStandIn backend;
	private BigQueryTracker tracker;

	@Before
	public void setUp() throws Exception {
		Reset.funNetworks();
		AppConfig.setO7BuildType("release");
		context = RuntimeEnvironment.getApplication();
		backend = new BackendStandIn().start();
		FunNetworks.setBaseUrl(backend.url());
		// Only events whose group is listed here are kept, which is why the "not-active" event is
		// dropped.
		Util.getGridSharedPreferences(context).edit().putString("activeEventGroups", "[\"gc\"]").commit();
		tracker = new BigQueryTracker(context);
		tracker.init();
		tracker.onGridLoad();
	}

	@After
	public void tearDown() {
		backend.stop();
		Reset.funNetworks();
	}

	@Test
	public void addedEventIsStoredSentInASignedBatchAndDeletedOnceAccepted() throws Exception {
		tracker.addEvent(new BigQueryEvent.Builder("gc", "level-end").setP1("7").build(context));
		tracker.addEvent(new BigQueryEvent.Builder("not-active", "x").build(context));
		// Exactly one event is stored: the "gc" one.
		await(() -> count() == 1);

		// sendEventsToBackend(true) returns true, but the rows are deleted later, so the count is
		// polled.
		assertTrue(tracker.sendEventsToBackend(true));
		await(() -> count() == 0);

		List<BackendStandIn.Request> batches = backend.received(EVENTS);
		assertEquals(1, batches.size());
		BackendStandIn.Request batch = batches.get(0);
		assertEquals(Util.getUID(), batch.query.get("uid"));
		// The signature is SHA-1 of the uid, the request's ts and the string the app signs with,
		// rebuilt here from the query values.
		assertEquals(Util.SHA1(Util.getUID() + batch.query.get("ts") + "YOUR_SIGNATURE_MAGIC"), batch.query.get("s"));
		JSONArray events = new JSONArray(batch.body);
		assertEquals(1, events.length());
		JSONObject event = events.getJSONObject(0);
		assertEquals("gc", event.getString("gid"));
		assertEquals("level-end", event.getString("eid"));
		assertEquals("7", event.getString("p1"));
		assertTrue(event.has("seqNum"));
	}

	@Test
	public void whileTheBackendIsDownTheEventStaysForTheNextSend() throws Exception {
		// With the backend down before the send, postSendEvents ends in onError, and the test
		// waits up to 20 s for that callback.
		backend.stop();
		tracker.addEvent(new BigQueryEvent.Builder("gc", "level-end").build(context));
		CountDownLatch failed = new CountDownLatch(1);
		BigQueryWorker.getInstance().postSendEvents(new Feedback() {
			@Override
			public void onError(Exception e) {
				failed.countDown();
			}
		}, context);
		assertTrue(failed.await(20, TimeUnit.SECONDS));
		// The failed send leaves the event in the database.
		assertEquals(1, count());
		assertTrue(backend.received(EVENTS).isEmpty());
		assertEquals(0, aliyunForwards());

		backend = new BackendStandIn().start();
		FunNetworks.setBaseUrl(backend.url());
		// A new backend plus a grid load triggers a send of the stored event.
		tracker.onGridLoad();
		await(() -> count() == 0);
		assertEquals(1, backend.received(EVENTS).size());
		// the secondary analytics service gets the batch once, with the accepted send only
		assertEquals(1, aliyunForwards());
	}

	@Test(expected = IllegalStateException.class)
	public void withoutSignatureJsonSigningThrows() {
		// This wrapper returns the system AssetManager, so the app's signature asset is missing
		// and getSignature throws IllegalStateException.
		Context noAssets = new ContextWrapper(context) {
			@Override
			public AssetManager getAssets() {
				return Resources.getSystem().getAssets();
			}
		};
		Signature.getSignature(SignatureType.EVENT, 1L, noAssets);
	}

	private static long aliyunForwards() {
		// Counts log lines under tag "jkjoy" that start with "customizeEventToALiYun".
		return ShadowLog.getLogsForTag("jkjoy").stream().filter(log -> log.msg.startsWith("customizeEventToALiYun")).count();
	}

	private long count() {
		return BigQueryEventDatabase.getInstance(context).countAllEvents();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails with "timed out" after 20000 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Every callback does nothing, so a test overrides only the callback it waits on.
	 */
	private static class Feedback implements TaskFeedback<Long> {
		@Override
		public void onStart() {
		}

		@Override
		public void onFinish(Long result) {
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(Exception e) {
		}
	}
}
