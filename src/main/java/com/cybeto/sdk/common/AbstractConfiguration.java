/*
 * Holds one parsed server configuration and rewrites icon URL hosts. The constructor reads the
 * fields once from a JSON object, and the getters then return those values. Required keys throw
 * JSONException when they are missing or of the wrong type. Optional keys fall back to fixed
 * defaults. Event groups are read only when the configuration is enabled. The static
 * correctIconsHostUrl method works on its own: it swaps each icon URL between a primary host and
 * its paired fallback host, depending on a flag, and changes the caller's map in place.
 */
package com.cybeto.sdk.common;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only constructor takes the JSON and a fetch time, so every subclass must pass both through
 * it; the worker's createConfig builds the concrete subclass from JSON that is either fetched or
 * stored.
 */
public abstract class AbstractConfiguration {

	/**
	 * Keys looked up in the server JSON; renaming one changes which field is read and can turn a
	 * present value into its default.
	 */
	private static final String KEY_REFRESH_INTERVAL_DAYS = "refreshIntervalOverrideDays";

    private static final String KEY_REFRESH_INTERVAL = "refreshInterval";

    private static final String KEY_ENABLED = "enabled";

    private static final String KEY_PASS_THROUGH = "passThrough";

    private static final String KEY_REPORTING_ID = "reportingId";

    private static final String KEY_ACTIVE_EVENT_GROUPS = "activeEventGroups";

    private static final String KEY_EVENTS_ENABLED = "eventsEnabled";

    private static final String KEY_EVENTS_INTERVAL_SECONDS = "eventsIntervalSeconds";

    private static final String KEY_EVENTS_BATCH_SIZE = "eventsBatchSize";

    private static final String KEY_EVENTS_URL = "eventsBaseUrl";

    private static final String KEY_CONFIG_TIMESTAMP = "lastResponseTs";

    private static final String KEY_DISABLED_REASON = "disabledReason";

    private static final String KEY_DEFAULT_HTTP_RETRY_INTERVAL_SECONDS = "defaultHttpRetryIntervalSecs";

    private static final String KEY_LIB_VERSION = "bee7LibVersion";

    public static enum RewardStrategy {
        LOCAL_SYNC, LOCAL_ASYNC, SERVER_ASYNC, LOCAL_REWARDING_CLICK, LOCAL_REWARDING_CLICK_SVC
    }

    /**
     * Server group names are matched to these constants with valueOf, so they must match a
     * constant name exactly, including case.
     */
    public static enum EventsGroup {
        REWARD, CLIENT_SERVICE, OFFERING, CLICK_URL, GMS, PUBLISHER_SESSION, ADVERTISER_SESSION,
        VIDEO_PREQUALIFICATION, VIDEO_PREQUALIFICATION_EXTRAS, BANNER_NOTIFICATION,
        OFFERING_EXTRAS_1, OFFERING_EXTRAS_2, REENGAGEMENT, REENGAGEMENT_EXTRAS,
        VIDEO_AD_UNIT
    }

    /**
     * Local clock time of the fetch, given by the caller, as opposed to configurationTimestamp,
     * which the server sends.
     */
    private final long fetchTimestamp;

    private final boolean enabled;

    private final long configurationTimestamp;

    private final int refreshIntervalSeconds;

	private final int refreshIntervalDays;

    private final int eventsIntervalSeconds;

    private final boolean eventsEnabled;

    private final int eventsBatchSize;

    private final int defaultHttpRetryIntervalSecs;

    private final String eventsBaseUrl;

    private final String libVersion;

    private final String disabledReason;

    private final Set<EventsGroup> activeEventGroups;

    private final String reportingId;

    private final String passThrough;

    /**
     * The four hosts form two primary and fallback pairs that correctIconsHostUrl swaps between.
     */
    protected static final String HOST_ICON_URL_STORAGE = "https://storage.googleapis.com";

    protected static final String HOST_ICON_URL_STORAGE_FALLBACK = "http://stg-proxy.example";

    protected static final String HOST_ICON_URL_CDN = "https://cdn.example";

    protected static final String HOST_ICON_URL_CDN_FALLBACK = "http://cdn.example";

    /**
     * Parse and check configuration
     * 
     * @param json Configuration
     * @param fetchTimestamp Time when the configuration was fetched from server
     * @throws JSONException
     */
    public AbstractConfiguration(JSONObject json, long fetchTimestamp) throws JSONException {
        this.fetchTimestamp = fetchTimestamp;
        // enabled, lastResponseTs and refreshInterval are required: getBoolean, getLong and getInt
        // throw JSONException when one is absent, and the object is not built.
        this.enabled = json.getBoolean(KEY_ENABLED);
        this.configurationTimestamp = json.getLong(KEY_CONFIG_TIMESTAMP);
        this.refreshIntervalSeconds = json.getInt(KEY_REFRESH_INTERVAL);
        // When the override key is absent this is 0.
        this.refreshIntervalDays = json.optInt(KEY_REFRESH_INTERVAL_DAYS, 0);
        this.eventsIntervalSeconds = json.optInt(KEY_EVENTS_INTERVAL_SECONDS, 60); // default 1 minute
        this.eventsEnabled = json.optBoolean(KEY_EVENTS_ENABLED, false); // default false
        this.eventsBatchSize = json.optInt(KEY_EVENTS_BATCH_SIZE, 100);
        this.defaultHttpRetryIntervalSecs = json.optInt(KEY_DEFAULT_HTTP_RETRY_INTERVAL_SECONDS, 86400); // default 1 day

        this.eventsBaseUrl = json.optString(KEY_EVENTS_URL, "");
        this.libVersion = json.optString(KEY_LIB_VERSION, "");

        // A list is collected first and copied into a HashSet below, so a disabled configuration
        // ends with an empty set.
        Collection<EventsGroup> groups = new ArrayList<EventsGroup>(1);
        if (this.enabled) {
            // Group names are parsed only for an enabled configuration; the null check covers a
            // key that is missing or cannot be converted.
            List<String> groupsAsString = Utils.convertToStrings(json, KEY_ACTIVE_EVENT_GROUPS);
            if (groupsAsString != null && !groupsAsString.isEmpty()) {
                for (String groupAsString : groupsAsString) {
                    try {
                        // valueOf throws for an unknown name; catching it per entry keeps the
                        // other names. For example, ["REWARD","FOO","REWARD"] gives the set
                        // {REWARD}: FOO is logged and skipped, and the duplicate collapses in the
                        // set.
                        groups.add(EventsGroup.valueOf(groupAsString));
                    } catch (Exception ex) {
                        Logger.debug("AbstractConfiguration", "Failed to parse event group:" + groupAsString);
                    }
                }
            }

            // An enabled configuration always has an empty disabled reason, even if the server
            // sends one.
            this.disabledReason = "";
        } else {
            this.disabledReason = json.optString(KEY_DISABLED_REASON, "");
        }

        this.activeEventGroups = new HashSet<EventsGroup>(groups);

        this.reportingId = json.optString(KEY_REPORTING_ID, "");

        // Only a JSON object value is kept, as its string form; for example {"a":1} becomes
        // "{\"a\":1}". A string, array or other value under this key gives "", the same as a
        // missing key.
        if (json.has(KEY_PASS_THROUGH)) {
            JSONObject jsonPassThrough = json.optJSONObject(KEY_PASS_THROUGH);
            if (jsonPassThrough != null) {
                this.passThrough = jsonPassThrough.toString();
            } else {
                this.passThrough = "";
            }
        } else {
            this.passThrough = "";
        }
    }

    public long getFetchTimestamp() {
        return this.fetchTimestamp;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Configuration timestamp, comes from the server JSON
     * 
     * @return Configuration timestamp
     */
    public long getConfigurationTimestamp() {
        return this.configurationTimestamp;
    }

    public int getRefreshIntervalSeconds() {
        return this.refreshIntervalSeconds;
    }

    public int getRefreshIntervalDays() {
        return this.refreshIntervalDays;
    }

    /**
     * Events interval in seconds.
     * 
     * @return Events interval in seconds.
     */
    public int getEventsIntervalSeconds() {
        return this.eventsIntervalSeconds;
    }

    /**
     * Tell whether events are enabled, default false.
     * 
     * @return True if tracking events enabled.
     */
    public boolean isEventsEnabled() {
        return this.eventsEnabled;
    }

    /**
     * Returns configured active events groups.
     * 
     * @return Collection with active events groups.
     */
    public Set<EventsGroup> getActiveEventGroups() {
        return this.activeEventGroups;
    }

    public int getEventsBatchSize() {
        return this.eventsBatchSize;
    }

    /**
     * Reporting id, default empty string.
     * 
     * @return Reporting id, or empty string.
     */
    public String getReportingId() {
        return this.reportingId;
    }

    public int getDefaultHttpRetryIntervalSecs() {
        return this.defaultHttpRetryIntervalSecs;
    }

    /**
     * Returns disabled reason provided by server, default empty string.
     * 
     * @return Disabled reason, or empty string.
     */
    public String getDisabledReason() {
        return this.disabledReason;
    }

    /**
     * Returns passthrough JSON object as string, default empty string.
     * 
     * @return Passthrough as JSON object string, or empty string.
     */
    public String getPassThrough() {
        return this.passThrough;
    }

    /**
     * Returned configured events base URL to submit events on.
     * 
     * @return Events base URL as string.
     */
    public String getEventsBaseUrl() {
        return this.eventsBaseUrl;
    }

    public String getLibVersion() {
        return this.libVersion;
    }

    /**
     * With useStg true, primary storage and CDN hosts are moved to their fallbacks; with it false,
     * the storage fallback is moved back to primary storage. A null map does nothing. Throws
     * MalformedURLException if a rebuilt string is not a valid URL, and entries already rewritten
     * stay changed.
     */
    public static void correctIconsHostUrl(final Map<String, URL> icons, final boolean useStg)
            throws MalformedURLException {
        if (icons == null) {
            return;
        }

        String iconUrlStr;
        boolean iconCorrected;
        // put below only replaces the value of a key that is already present, so the key set does
        // not change during this loop.
        for (String key : icons.keySet()) {
            iconUrlStr = icons.get(key).toString();
            iconCorrected = true;

            // Only the host prefix is replaced and the rest of the URL is kept. For example, with
            // useStg true, HOST_ICON_URL_STORAGE + "/b/i.png" becomes
            // HOST_ICON_URL_STORAGE_FALLBACK + "/b/i.png".
            if (iconUrlStr.startsWith(HOST_ICON_URL_STORAGE)) {
                if (useStg) {
                    iconUrlStr = HOST_ICON_URL_STORAGE_FALLBACK
                            + iconUrlStr.substring(HOST_ICON_URL_STORAGE.length());
                } else {
                    iconCorrected = false;
                }
            } else if (iconUrlStr.startsWith(HOST_ICON_URL_STORAGE_FALLBACK)) {
                if (!useStg) {
                     iconUrlStr = HOST_ICON_URL_STORAGE +
                     iconUrlStr.substring(HOST_ICON_URL_STORAGE_FALLBACK.length());
                } else {
                    iconCorrected = false;
                }
            } else  if (iconUrlStr.startsWith(HOST_ICON_URL_CDN)) {
                if (useStg) {
                    iconUrlStr = HOST_ICON_URL_CDN_FALLBACK
                            + iconUrlStr.substring(HOST_ICON_URL_CDN.length());
                } else {
                    iconCorrected = false;
                }
            } else {
                // A URL that matches none of the three prefixes is left unchanged.
                iconCorrected = false;
            }

            // Entries are written back only when their string actually changed, which avoids
            // building new URL objects for untouched entries.
            if (iconCorrected) {
                icons.put(key, new URL(iconUrlStr));
            }
        }
    }
}
