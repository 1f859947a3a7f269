/*
 * Turns app-level logging calls into BigQueryEvent objects and hands them to a BigQueryTracker,
 * flagging each by whether its group is enabled. Session and purchase events are published at
 * once. Two independent session schemes keep start time, end time and session id in
 * SharedPreferences: startSession and endSession use one preferences file, and the Devel methods
 * use another. Each scheme counts a new session only when the stored end is later than the stored
 * start and more than three minutes old, so an end call must run before the next start for a
 * session to roll over. EventBus callbacks for ids -203 and -205 log verification and receipt
 * events.
 */
package com.ixtenix.funnetworks.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Pair;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventTracker implements NonObfuscatable, EventListener {

	/**
	 * Checked only for bus event -205; when it is false, purchase receipts are not logged.
	 */
	private boolean logPurchaseReceipt = true;

	private static final String TAG = "EventTracker";
	public static final String PREFS_EVENT_TRACKER_KEY = "prefsEventTrackerKey";
	public static final String PREFS_SESSION_ID_KEY = "prefsSessionIdKey";
	private static final String PREFS_SESSION_START_KEY = "prefsSessionStartKey";
	private static final String PREFS_SESSION_END_KEY = "prefsSessionEndKey";
	private static final String PREFS_SESSION_END_CALLED_KEY = "prefsSessionEndCallKey";
	/**
	 * 3 * 60 * 1000 = 180000 ms, the idle gap after which a stored session end counts as finished.
	 */
	private static final long SESSION_TIMEOUT = 3 * 60 * 1000;

	public static final String SHARED_PREF_NEW_SESSION_DEVEL = "prefsEventTrackerDevel";

	private final Activity activity;
	private final BigQueryTracker tracker;

	/**
	 * Groups in this list are enabled in every build, without consulting the stored grid response.
	 */
	private final static String[] permanentEvents = new String[] { "session",
			"gc", "bee7", "game-features", "button-click", "purchase",
			"minigame-start" };

	/**
	 * The null checks run before the bus registration, so a failed check leaves no listener
	 * behind. The tracker is initialized last.
	 */
	public EventTracker(final Activity activity, final BigQueryTracker tracker) {
		this.activity = activity;
		this.tracker = tracker;

		Preconditions.checkNotNull(this.activity, "activity is null");
		Preconditions.checkNotNull(this.tracker, "tracker is null");

		// -203: product verified, -205: purchase receipt
		EventBus.getInstance().addListener(-203, this);
		EventBus.getInstance()
				.addListener(-205, this);

		tracker.init();
	}

	public EventTracker(final Activity activity) {
		this(activity, new BigQueryTracker(activity));
	}

	public void logEvent(String[] event, String... namesAndValues) {
		// Event array have 2 elements.
		// 1st element is group id and 2nd element is event id
		logEvent(event[0], event[1], namesAndValues);
	}

	public void logEvent(String groupID, String eventID,
			String... namesAndValues) {
		logEvent(groupID, eventID, false, namesAndValues);
	}

	/**
	 * Pairs are read as name, then value. An array that is null or has an odd length skips all
	 * parameters and logs a bare event. Names other than res, p1 to p5 and data are ignored.
	 * Values for res, p3 and p4 must parse as long, or a NumberFormatException escapes. Example:
	 * ("p1", "x", "p3", "5") sets P1 to "x" and P3 to 5.
	 */
	public void logEvent(String groupID, String eventID, boolean sendAtLastOnce,
			String... namesAndValues) {

		// Build event
		BigQueryEvent.Builder eventBuilder = new BigQueryEvent.Builder(groupID, eventID);

		// Set event's elapsed time before any other parameters
		if (namesAndValues != null && namesAndValues.length % 2 == 0) {
			for (int i = 0; i < namesAndValues.length / 2; ++i) {
				int e = i * 2;
				if (namesAndValues[e].equals("res")) {
					eventBuilder.setElapsedTime(Long.valueOf(namesAndValues[e + 1]));
				}
			}
		}

		if (namesAndValues != null && namesAndValues.length % 2 == 0) {
			for (int i = 0; i < namesAndValues.length / 2; ++i) {
				int e = i * 2;
				if (namesAndValues[e].equals("p1")) {
					eventBuilder.setP1(namesAndValues[e + 1]);
				}
				else if (namesAndValues[e].equals("p2")) {
					eventBuilder.setP2(namesAndValues[e + 1]);
				}
				else if (namesAndValues[e].equals("p3")) {
					eventBuilder.setP3(Long.parseLong(namesAndValues[e + 1]));
				}
				else if (namesAndValues[e].equals("p4")) {
					eventBuilder.setP4(Long.parseLong(namesAndValues[e + 1]));
				}
				else if (namesAndValues[e].equals("p5")) {
					eventBuilder.setP5(namesAndValues[e + 1]);
				}
				else if (namesAndValues[e].equals("data")) {
					eventBuilder.setCustomData(namesAndValues[e + 1]);
				}
			}
		}

		logEvent(eventBuilder.build(activity), sendAtLastOnce);
	}

	public void logEvent(BigQueryEvent event) {

		logEvent(event, false);
	}

	/**
	 * sendAtLastOnce forces the addEvent flag to true, bypassing the build-type, permanent-list
	 * and grid checks.
	 */
	public void logEvent(BigQueryEvent event, boolean sendAtLastOnce) {
		String groupID = event.getGroupID();
		// Decide if event goes to queue or not
		tracker.addEvent(event, sendAtLastOnce || isGroupIdEnabled(groupID));
		
		// If session or purchase - push the events to backend
		if (groupID.equals("session") || groupID.equals("purchase")) {
			publishEvents(true, true);
		}
	}

	/**
	 * There are three outcomes. A finished, timed-out session logs its duration and begins a new
	 * one. A device with neither timestamp logs a first session. In any other case the stored
	 * start is kept and the running session continues.
	 */
	public void startSession() {
		SharedPreferences prefs = activity.getSharedPreferences(
				PREFS_EVENT_TRACKER_KEY, Context.MODE_PRIVATE);

		// Ensure data is retrieved with correct type
		try {
			prefs.getLong(PREFS_SESSION_START_KEY, -1);
		} catch (ClassCastException e) {
			prefs.edit().remove(PREFS_SESSION_START_KEY).apply();
		}

		try {
			prefs.getLong(PREFS_SESSION_END_KEY, -1);
		} catch (ClassCastException e) {
			prefs.edit().remove(PREFS_SESSION_END_KEY).apply();
		}

		long start = prefs.getLong(PREFS_SESSION_START_KEY, -1);

		long end = prefs.getLong(PREFS_SESSION_END_KEY, -1);

		long curr = System.currentTimeMillis();

		// Example: start 1000, end 61000, now 300000. Since 300000 > 241000 and end > start, the
		// event gets res 60000 and start becomes 300000.
		if (start != -1 && end != -1 && curr > (end + SESSION_TIMEOUT)
				&& end > start) {

			// log session end event only after time out is expired
			logEvent(EventTrackerCommonEvents.eventNewSession[0],
					EventTrackerCommonEvents.eventNewSession[1], "res", String.valueOf(end
							- start));

			// The id is stored as an int here; the Devel scheme keeps its id as a long in a
			// separate file.
			int sessionID = prefs.getInt(PREFS_SESSION_ID_KEY, 0);
			prefs.edit().putLong(PREFS_SESSION_START_KEY, curr)
					.putInt(PREFS_SESSION_ID_KEY, sessionID + 1).apply();
			EventBus.getInstance().fireEvent(CommonEvents.NEW_SESSION);

		} else if (start == -1 && end == -1) {
			// First time ever
			logEvent(EventTrackerCommonEvents.eventNewSession[0],
					EventTrackerCommonEvents.eventNewSession[1]);
			EventBus.getInstance().fireEvent(CommonEvents.NEW_SESSION);
		}

		// Covers the first run, and also a start that was lost while an end survived. In that
		// second case no session event is logged.
		if (start == -1) {

			prefs.edit().putLong(PREFS_SESSION_START_KEY, curr).apply();
		}

	}

	/**
	 * Only the end time is written. The next startSession compares it with the stored start to
	 * decide whether the session rolled over.
	 */
	public void endSession() {
		SharedPreferences prefs = activity.getSharedPreferences(
				PREFS_EVENT_TRACKER_KEY, Context.MODE_PRIVATE);
		prefs.edit().putLong(PREFS_SESSION_END_KEY, System.currentTimeMillis())
				.apply();

	}

	/**
	 * Uses the tracker passed in rather than the field. An unfinished session, or a gap within the
	 * timeout, changes nothing.
	 */
	@SuppressLint("DefaultLocale")
	public void startSessionDevel(BigQueryTracker tracker) {
		Logger.debug(TAG, "startSessionDevel");

		SharedPreferences prefs = activity.getSharedPreferences(
				SHARED_PREF_NEW_SESSION_DEVEL, Context.MODE_PRIVATE);

		long start = prefs.getLong(PREFS_SESSION_START_KEY, -1);
		long end = prefs.getLong(PREFS_SESSION_END_KEY, -1);
		long curr = System.currentTimeMillis();

		Logger.debug(TAG, "startSessionDevel - start: %d, end: %d, curr: %d",
				start, end, curr);

		// application first start
		if (start == -1) {
			newSession(0, -1, tracker);
			return;
		}

		// session has not ended since it was started
		if (end <= start) {
			return;
		}

		long elapsedTime = curr - end;

		// check if session is expired
		if (elapsedTime > SESSION_TIMEOUT) {
			// toDays truncates, so a gap of 47 hours reports 1 day.
			long daysElapsed = TimeUnit.MILLISECONDS.toDays(elapsedTime);
			long duration = end - start;

			// report event with elapsed duration in miliseconds and days since
			// last session
			newSession(duration, daysElapsed, tracker);
		}
	}

	/**
	 * Example on first run: id 0 gives an event with P3 -1 and no elapsed time. The bus receives
	 * id 0, and the file then holds id 1 and the new start time.
	 */
	@SuppressLint("DefaultLocale")
	void newSession(long duration, long daysSinceLastSession,
			BigQueryTracker tracker) {
		Logger.debug(TAG, "newSession");

		SharedPreferences prefs = activity.getSharedPreferences(
				SHARED_PREF_NEW_SESSION_DEVEL, Context.MODE_PRIVATE);

		long sessionID = prefs.getLong(PREFS_SESSION_ID_KEY, 0);

		Logger.debug(
				TAG,
				"newSessionDevelEvent - duration: %d, sessionId: %d, daysSinceLastSession: %d",
				duration, sessionID, daysSinceLastSession);

		BigQueryEvent.Builder eventBuilder = BigQueryEvent.Builder
			.createBuilder(EventTrackerCommonEvents.eventNewSessionDevel[0], EventTrackerCommonEvents.eventNewSessionDevel[1])
				.setP3(daysSinceLastSession);

		if (duration != 0) {
			eventBuilder.setElapsedTime(duration);
		}

		tracker.addEvent(eventBuilder.build(activity.getApplicationContext()), true);

		// aggressively send events to backend
		tracker.sendEventsToBackend(true, true);

		// The id and start are written after sending, and the bus receives the id from before the
		// increment.
		prefs.edit().putLong(PREFS_SESSION_ID_KEY, sessionID + 1)
				.putLong(PREFS_SESSION_START_KEY, System.currentTimeMillis())
				.apply();

		EventBus.getInstance().fireEvent(CommonEvents.NEW_SESSION_DEVEL, sessionID);
	}

	public void endSessionDevel() {
		endSessionDevel(activity.getApplicationContext());
	}

	/**
	 * Static so it can run from a Context alone. It writes only the end time that
	 * startSessionDevel checks.
	 */
	public static void endSessionDevel(Context context) {
		Logger.debug(TAG, "endSessionDevel");

		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREF_NEW_SESSION_DEVEL, Context.MODE_PRIVATE);
		prefs.edit().putLong(PREFS_SESSION_END_KEY, System.currentTimeMillis())
				.apply();

	}

	/**
	 * Use endSessionDevel instead
	 */
	@Deprecated
	public static void sessionEndFailSafe(Context context) {
		endSessionDevel(context);
	}

	/**
	 * Logs restore/ruid once for each time the storeBackup flag is set in the "prefs" file. The
	 * call passes sendAtLastOnce as true with no parameters, which bypasses the group check.
	 * Removing the key stops a repeat on the next call.
	 */
	public void checkAndLogRestoreEvent() {

		SharedPreferences sharedPreferences = activity
				.getApplicationContext().getSharedPreferences("prefs",
						Context.MODE_PRIVATE);
		if (sharedPreferences.getBoolean("storeBackup", false)) {
			logEvent("restore", "ruid", true);

			sharedPreferences.edit().remove("storeBackup").apply();
			Logger.debug(TAG,
					"Restore - removing \"storeBackup\" key from shared preferences");
		}
	}

	public void publishEvents() {
		publishEvents(false, true);
	}
	
	/**
	 * backup and publishNow pass unchanged to the tracker; the no-argument form uses false and
	 * true.
	 */
	public void publishEvents(boolean backup, boolean publishNow) {
		tracker.sendEventsToBackend(backup, publishNow);
	}

	/**
	 * Runs its checks in order and returns true at the first hit: build type at or below DEVEL, a
	 * debuggable app, the permanent list, then activeEventGroups in the stored jsonResponse. A
	 * read failure, or a missing response or list, yields false.
	 */
	private boolean isGroupIdEnabled(String groupID) {

		int o7BuildType = AppConfig.getO7BuildType();

		// if not set, consider this as a production build !
		if (o7BuildType <= AppConfig.DEVEL) {
			return true;
		}

		int flags = activity.getApplicationInfo().flags;
		// is debuggable flag set !
		if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			return true;
		}

		List<String> evntArr = Arrays.asList(permanentEvents);

		if (evntArr.contains(groupID)) {
			return true;
		}

		GridResponse gResp;
		try {
			gResp = Util.JSONToObj(activity, "jsonResponse",
					GridResponse.class);

			if (gResp != null && gResp.activeEventGroups != null
					&& gResp.activeEventGroups.contains(groupID)) {
				return true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;

	}

	public void setLogPurchaseReceipt(boolean logPurchaseReceipt) {
		this.logPurchaseReceipt = logPurchaseReceipt;
	}

	@Override
	public void onEvent(int eventId, Object data) {
		// -203 expects a Boolean, logged as p1 yes or no. -205 expects a Pair whose first value
		// goes to p2 and second to data. Other ids are ignored.
		if (eventId == -203) {

			logEvent(EventTrackerCommonEvents.eventVerification,
					"p1", (Boolean) data ? "yes" : "no");

		} else if (eventId == -205) {

			if (logPurchaseReceipt) {
				@SuppressWarnings("unchecked")
				Pair<String, String> tokenData = (Pair<String, String>) data;
				logEvent(EventTrackerCommonEvents.eventReceipt,
						"p2", tokenData.first, "data", tokenData.second);
			}
		}
	}

	public BigQueryTracker getBQTracker() {
		return tracker;
	}

	/**
	 * Datamodel for converting grid response JSON to an object representation
	 * 
	 */
	public static class GridResponse implements NonObfuscatable {
		public String reportingId;
		/**
		 * Group ids enabled by the stored response; null counts as none.
		 */
		public List<String> activeEventGroups;

		@Override
		public String toString() {
			return "(\n" + "  reportingId" + " = " + reportingId + "\n)";
		}
	}

}
