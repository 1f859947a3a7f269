/*
 * Builds analytics events as JSON text and wraps them with an optional storage sequence number. A
 * Builder starts a JSONObject that holds the group and event IDs. Optional setters add custom
 * fields through setParam. build(Context) then stamps device, app and session fields and
 * serializes everything into a BigQueryEvent. getGroupID later parses the stored JSON again to
 * read the group ID, which BigQueryTracker uses to filter events.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents one {@link BigQueryEvent}.
 * <p>
 * Use {@link Builder} class to properly create event instance. One should prefer usage of {@link Builder#build(Context)} method when
 * sending an event to BigQuery. This way events will get created with all essential params filled out.
 * </p>
 * <p>
 * You can add {@link Builder} methods as needed and by current clients needs.
 * </p>
 */
public class BigQueryEvent {
    /**
     * Stays null when the one-argument constructor is used; sendToBe and sendUnityToAli copy
     * whatever is here into the payload under seqNum.
     */
    public Long sequenceNumber;
    /**
     * Serialized JSON object text; it must hold a string under gid for getGroupID to succeed.
     */
    public String data;

    public BigQueryEvent(String data) {
        this.data = data;
    }

    public BigQueryEvent(Long sequenceNumber, String data) {
        this.sequenceNumber = sequenceNumber;
        this.data = data;
    }

    /**
     * Reparses data on every call, so the lookup costs a full parse; malformed JSON or a missing
     * gid makes getString throw, and that is rethrown unchecked, so addEvent with the group check
     * on passes the failure to its caller.
     */
    public String getGroupID() {
        try {
            JSONObject json = new JSONObject(data);
            return json.getString("gid");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "BigQueryEvent [ sequenceNumber = " + sequenceNumber + ", data = '" + data + "' ]";
    }

    /**
     * Builder class for bigquery events. Extend events parameters when needed by design.
     */
    public static class Builder {

        private static final String TAG = "BigQueryEvent.Builder";

        // pref keys
        private static final String REWARDED_PUSH_REQUEST = "rewardedPushRequest";

        /**
         * Accumulates every param; build(Context) writes into this same object and serializes it,
         * so a second build call overwrites the earlier device fields with fresh values.
         */
        private JSONObject data;

        /**
         * Internal param keys.
         */
        public static interface ParamKeys {
            public static final String GID = "gid";
            public static final String EID = "eid";
            public static final String WIFI = "wifi";
            public static final String APV = "appVersion";
            public static final String RP = "rp";
            public static final String JB = "jb";
            public static final String RTS = "rts";
            public static final String RID = "reportingId";
            public static final String RES = "res";
            public static final String SEQ_NUM = "seqNum";
            public static final String RTZO = "rtzo";
            public static final String SID = "sid";

            // available custom parameters
            public static final String P1 = "p1";
            public static final String P2 = "p2";
            public static final String P3 = "p3";
            public static final String P4 = "p4";
            public static final String P5 = "p5";

            public static final String DATA = "data";
        }

        /**
         * Same as calling the constructor; both IDs must be non-null or checkNotNull throws
         * NullPointerException before any JSON is created.
         */
        public static Builder createBuilder(String groupID, String eventID) {
            return new Builder(groupID, eventID);
        }

        public Builder(String groupID, String eventID) {
            Preconditions.checkNotNull(groupID);
            Preconditions.checkNotNull(eventID);
            data = new JSONObject();
            // GID and EID are written first so every built event carries them, which getGroupID
            // relies on later.
            setParam(ParamKeys.GID, groupID);
            setParam(ParamKeys.EID, eventID);
        }

        /**
         * Complete empty or almost empty client event, fill out all essential data needed for bigquery backend for event construction in one place. This way all events will consistent
         * having all essential items filled out.
         */
        public BigQueryEvent build(Context context) {

            SharedPreferences prefs = Util.getAppSharedPreferences(context);

            // Encodes connectivity as 0 offline, 1 online but not on Wi-Fi, and 2 on Wi-Fi; the
            // online check comes first, so an offline device always yields 0.
            int wifi_status;
            if (!Util.isOnline(context)) {
                wifi_status = 0;
            } else if (!Util.isWifi(context)) {
                wifi_status = 1;
            } else {
                wifi_status = 2;
            }

            boolean isJailBreak = Util.isPhoneRooted();

            // The preference is stored as text, so only the exact string true counts; a missing
            // key defaults to false.
            String isRewardedPUshRequestString = prefs.getString(REWARDED_PUSH_REQUEST, "false");
            boolean isRewardedPush = isRewardedPUshRequestString.equals("true");

            long rtsTimestamp = System.currentTimeMillis();

            // Offset of the default time zone at this instant, including daylight saving,
            // converted from milliseconds to seconds; for example UTC+2 gives 7200000 / 1000 =
            // 7200.
            int rTimezoneOffsetSeconds = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;

            String version = FunNetworks.getVersion();

            String reportingID = Util.getReportingID(context);

            long sid = Util.getSessionNumber(context);

            try {
                // These puts replace any values under the same keys that were set earlier through
                // setParam.
                data.put(ParamKeys.WIFI, wifi_status);
                data.put(ParamKeys.JB, isJailBreak);
                data.put(ParamKeys.RP, isRewardedPush);
                data.put(ParamKeys.RTS, rtsTimestamp);

                data.put(ParamKeys.APV, version);
                data.put(ParamKeys.RID, reportingID);
                data.put(ParamKeys.RTZO, rTimezoneOffsetSeconds);
                data.put(ParamKeys.SID, sid);
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage(), e);
                throw new RuntimeException(e);
            }

            return new BigQueryEvent(data.toString());
        }

        /**
         * Central writer for every setter; it rejects null keys and blank keys such as a key made
         * only of spaces, and returns this for chaining.
         */
        private Builder setParam(String key, Object value) {
            Preconditions.checkNotNull(key, "BQ event param must not null!");
            Preconditions.checkArgument(!key.trim().isEmpty(), "BQ event param must not be empty!");
            try {
                // A JSONException here is logged and rethrown unchecked, so a bad param fails the
                // builder chain at once.
                data.put(key, value);
            } catch (JSONException e) {
                Logger.warning(TAG, "Can't put param: '%s' with value: %s", key, value, e);
                throw new RuntimeException(e);
            }
            return this;
        }

        public Builder setElapsedTime(Long res) {
            return setParam(ParamKeys.RES, res);
        }

        public Builder setP1(String p1) {
            return setParam(ParamKeys.P1, p1);
        }

        public Builder setP2(String p2) {
            return setParam(ParamKeys.P2, p2);
        }

        /**
         * p3 and p4 take primitive longs, unlike the String-valued p1, p2 and p5.
         */
        public Builder setP3(long p3) {
            return setParam(ParamKeys.P3, p3);
        }

        public Builder setP4(long p4) {
            return setParam(ParamKeys.P4, p4);
        }

        public Builder setP5(String p5) {
            return setParam(ParamKeys.P5, p5);
        }

        /**
         * Stored under the key data inside the event JSON; this is separate from the
         * BigQueryEvent.data field, which holds the whole serialized object.
         */
        public Builder setCustomData(String data) {
            return setParam(ParamKeys.DATA, data);
        }
    }
}
