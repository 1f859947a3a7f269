/*
 * Filters analytics events before they reach the shared BigQueryWorker and decides when queued
 * events are sent. init must run before addEvent or onGridLoad, because it starts the worker and
 * creates the active group set. Each event must pass the analytics opt-out check and, unless
 * skipped, an active-group filter; it is then queued on the worker, and each completed add
 * triggers a send attempt. A send goes ahead only when the device is online, analytics is allowed,
 * GRID data is loaded and at least ten events are pending. Each successful batch schedules another
 * attempt.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class BigQueryTracker {

    protected final String TAG = "BigQueryTracker";

    /**
     * A send is attempted only once this many events are pending, unless disableWarnings is true.
     */
    protected final int MIN_PENDING_EVENTS_TO_SEND = 10;
    private final Context context;
    private final BigQueryWorker bigQueryWorker;

    /**
     * Null until init runs; outside development builds isGroupActive reads it, so init must come
     * first.
     */
    protected HashSet<String> activeGroupIds;

    /**
     * Called through the worker after each event is stored; its onFinish starts a send that still
     * checks the threshold.
     */
    private final TaskFeedback<Long> onEventAdded;
    /**
     * Gets onFinish only when a batch was actually sent and then tries again, so sending goes on
     * while at least ten events remain.
     */
    private final TaskFeedback<Long> onEventsSent;

    private String pid;

    private boolean initialized = false;
    /**
     * Set by init from cached GRID data or by onGridLoad; while it is false, sends are held back,
     * except the flush that onGridLoad requests itself.
     */
    private boolean haveGridData = false;

    public BigQueryTracker(Context context) {
        super();
        this.context = context;
        // The worker is a process-wide singleton, so every tracker shares its queue and URL
        // override.
        bigQueryWorker = BigQueryWorker.getInstance();

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(bigQueryWorker);

        onEventAdded = new TaskFeedback<Long>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(Long pendingEventCount) {
                Logger.verbose(TAG, "Event added; events in queue = %s", pendingEventCount);
                sendEventsToBackend();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(Exception e) {
            }
        };

        onEventsSent = new TaskFeedback<Long>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(Long result) {
                Logger.debug(TAG, "Not all events sent, sending new batch: events in queue = %s", result);
                sendEventsToBackend();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(Exception e) {
            }
        };
    }

    /**
     * Repeat calls on the same instance return early through initialized; the worker's own init
     * also skips creating the thread again.
     */
    public void init() {
        Logger.debug(TAG, "init");

        if (initialized) {
            Logger.debug(TAG, "Already initialized, skipping...");
            return;
        }

        bigQueryWorker.init(context);
        activeGroupIds = new HashSet<>();
        // If GRID data was already saved under jsonResponse, it is applied at once, so events are
        // not held until a fresh GRID load.
        haveGridData = Util.haveData(context, "jsonResponse");
        if (haveGridData) {
            onGridLoad();
        }

        initialized = true;
    }

    /**
     * Must run after init, since it clears activeGroupIds.
     */
    public void onGridLoad() {
        SharedPreferences prefs = Util.getGridSharedPreferences(context);
        haveGridData = true;
        // Every GRID load replaces the override; the worker tries it first as the base URL
        // whenever it has text.
        bigQueryWorker.setUrlOverride(FunNetworks.getEventsUrl(context));

        // Clearing first means groups left out of the new GRID stop being accepted; a missing list
        // leaves the set empty, and a malformed list keeps only the entries read before the parse
        // failed.
        activeGroupIds.clear();
        String activeGroupsJson = prefs.getString("activeEventGroups", null);
        if (activeGroupsJson != null) {
            try {
                JSONArray array = new JSONArray(activeGroupsJson);
                for (int i = 0; i < array.length(); i++) {
                    activeGroupIds.add(array.getString(i));
                }
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }

        Logger.verbose(TAG, "urlOverride = %s, activeGroupIds = %s", bigQueryWorker.getUrlOverride(), activeGroupsJson);

        // Flush cached events (i.e. that were added before GRID was loaded)
        sendEventsToBackend(true, true);
    }

    public void addEvent(BigQueryEvent event) {
        addEvent(event, false);
    }

    /**
     * skipGroupCheck bypasses only the group filter; the opt-out check always applies. Queuing is
     * asynchronous, so this returns before the event is stored.
     */
    public void addEvent(BigQueryEvent event, boolean skipGroupCheck) {
        if (!Util.canTrackAnalytics(context)) {
            Logger.warning(TAG, "User opted out of Analytics. Won't add event: %s", event);
            return;
        }

        if (!skipGroupCheck) {
            // Events from inactive groups are dropped, not cached for later.
            if (!isGroupActive(event.getGroupID())) {
                return;
            }
        }

        bigQueryWorker.postAddEvent(event, onEventAdded);
        Logger.debug(TAG, "Added event: %s", event);
    }

    public HashSet<String> getActiveGroupIds() {
        return activeGroupIds;
    }

    public boolean isGroupActive(String groupId) {
        // In builds at or below DEVEL every group counts as active, so filtering applies only to
        // higher build types.
        if (AppConfig.getO7BuildType() <= AppConfig.DEVEL) {
            return true;
        }
        return activeGroupIds.contains(groupId);
    }

    public boolean sendEventsToBackend() {
        return sendEventsToBackend(false);
    }

    public boolean sendEventsToBackend(boolean disableWarnings) {
        return sendEventsToBackend(disableWarnings, false);
    }

    // Check all prerequisites are met to send events to backend
    public boolean sendEventsToBackend(boolean disableWarnings, boolean isGridCalled) {
        if (!Util.isOnline(context)) {
            Logger.warning(TAG, "Won't send events to backend. Not online");
            return false;
        }

        if (!Util.canTrackAnalytics(context)) {
            Logger.warning(TAG, "Won't send events to backend. User opted out of Analytics");
            return false;
        }

        // isGridCalled bypasses the GRID check. The overloads in this class pass false, so events
        // stay cached until onGridLoad flushes them.
        if (!isGridCalled && !haveGridData) {
            Logger.warning(TAG, "Won't send events to backend. No GRID data");
            return false;
        }

        // disableWarnings skips the ten-event threshold, not just the log line; onGridLoad uses it
        // to flush whatever is pending.
        if (!disableWarnings) {
            // Counter kept by the worker; adds still waiting on the worker thread are not yet
            // included.
            long pendingEventCount = bigQueryWorker.getPendingEventCount();
            if (pendingEventCount < MIN_PENDING_EVENTS_TO_SEND) {
                Logger.debug(TAG, "Won't send events to backend. Not enough events: %s/%s", pendingEventCount, MIN_PENDING_EVENTS_TO_SEND);
                return false;
            }
        }

        // Posting replaces any send that is queued on the worker but has not started.
        bigQueryWorker.postSendEvents(onEventsSent, context);
        return true;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
