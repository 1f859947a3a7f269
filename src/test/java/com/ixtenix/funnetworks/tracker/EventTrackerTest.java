/*
 * Tests that the event tracker sends the session start and purchase events to the backend as JSON
 * batches on /rest/data/1/events, each event tagged by group id and event id. A stored grid
 * holding a reportingId is put in place before the game starts. The test then fires billing events
 * on the EventBus and polls the backend until each expected event has arrived.
 */
package com.ixtenix.funnetworks.tracker;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.gameengine.GameEngine;
import com.ixtenix.backend.BackendStandIn;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.testing.Reset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

	private BackendStandIn backend;

	@Before
	public void setUp() throws Exception {
		Reset.eventBus();
		Reset.funNetworks();
		GameEngine.clearMessages();
		backend = new BackendStandIn().start();
		FunNetworks.setBaseUrl(backend.url());
	}

	@After
	public void tearDown() {
		backend.stop();
		Reset.funNetworks();
	}

	@Test
	public void sessionStartAndPurchaseEventsReachTheBackendAsGroupAndEvent() throws Exception {
		// a grid received earlier gives the events address
		Util.storeData(RuntimeEnvironment.getApplication(), "jsonResponse", "{\"reportingId\":\"r-1\"}");
		// Starting the game sends the new-session event.
		Robolectric.buildActivity(EngineHelper.class).setup();

		// The session event carries the reportingId from the stored grid.
		JSONObject session = awaitEvent("session", "new-session");
		assertEquals("r-1", session.getString("reportingId"));

		// A verification result of true comes out as p1 "yes", and the receipt pair becomes p2
		// (the token) and data (the receipt).
		EventBus.getInstance().fireEvent(CommonEvents.BILLING_VERIFY_IAP_RESULT, true);
		EventBus.getInstance().fireEvent(CommonEvents.BILLING_RECEIPT_DATA, new Pair<>("token-1", "receipt-1"));
		assertEquals("yes", awaitEvent("purchase", "verification").getString("p1"));
		JSONObject receipt = awaitEvent("purchase", "receipt");
		assertEquals("token-1", receipt.getString("p2"));
		assertEquals("receipt-1", receipt.getString("data"));
	}

	private JSONObject awaitEvent(String groupId, String eventId) throws Exception {
		// Polls for up to 20000 ms, every 20 ms, re-reading all batches on each pass; on timeout
		// the error lists every event that did arrive.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (JSONObject event : events()) {
				if (groupId.equals(event.getString("gid")) && eventId.equals(event.getString("eid"))) {
					return event;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + groupId + "/" + eventId + " in " + events());
	}

	/**
	 * Each request body is a JSON array of events; they are flattened in the order the batches
	 * were received.
	 */
	private List<JSONObject> events() throws Exception {
		List<JSONObject> events = new ArrayList<>();
		for (BackendStandIn.Request batch : backend.received("/rest/data/1/events")) {
			JSONArray array = new JSONArray(batch.body);
			for (int i = 0; i < array.length(); i++) {
				events.add(array.getJSONObject(i));
			}
		}
		return events;
	}
}
