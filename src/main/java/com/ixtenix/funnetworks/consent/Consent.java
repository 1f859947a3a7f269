/*
 * Holds one consent's id, display name, approval, shown flag and answer timestamp, mapped to short
 * JSON keys by Jackson. Validity combines two checks on the timestamp: the answer must not predate
 * a base time, and it must not be older than the valid period as measured by the verified current
 * time. isValidApproved also requires approval.
 */
package com.ixtenix.funnetworks.consent;

import android.content.Context;

import com.ixtenix.funnetworks.util.Util;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One consent as stored by ConsentTool. A consent the user has not answered yet has no timestamp
 * and can be neither expired nor older than the base time.
 */
public class Consent {

    @JsonProperty("id")
    private String id;

    @JsonProperty("dN")
    private String displayName;

    @JsonProperty("a")
    private boolean approved;

    @JsonProperty("ts")
    private long timestamp;

    @JsonProperty("s")
    private boolean shown;

    /**
     * No-argument constructor so that Jackson can create instances when reading JSON.
     */
    public Consent() {
    }

    public Consent(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isTimestampValid(long baseTime) {
        // Zero means unanswered and always passes: with a base of 1000, ts 0 or 1200 is accepted
        // and 800 is rejected.
        return timestamp == 0 || timestamp >= baseTime;
    }

    public boolean isExpired(long validPeriod, Context context) {
        // With now at 5000 and a period of 1000, ts 3500 is expired (1500 > 1000) and ts 4200 is
        // not.
        return timestamp != 0 && Util.getVerifiedCurrentTimestamp(context) - timestamp > validPeriod;
    }

    public boolean isValid(long validPeriod, long baseTime, Context context) {
        return isTimestampValid(baseTime) && !isExpired(validPeriod, context);
    }

    public boolean isValidApproved(long validPeriod, long baseTime, Context context) {
        return approved && isValid(validPeriod, baseTime, context);
    }

    @Override
    public String toString() {
        return "Consent{id=" + id + ", approved=" + approved + ", timestamp=" + timestamp + ", shown=" + shown + '}';
    }
}
