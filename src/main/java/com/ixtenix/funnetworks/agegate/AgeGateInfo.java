/*
 * Stores the user's age-gate answer (response state, birth year and gender) in a private
 * preferences file and checks it against an age limit read from the cached grid JSON response.
 * setUserBirthYear is the central path. It reads the cached grid, derives a passed, failed or
 * pending state, and writes it through setAgeGateState. It also reports first decisions and
 * threshold changes to a BigQuery tracker and posts a state-changed event on the main looper.
 * verifyAgeGateStateFromGrid runs ahead of it and may switch the state to force-show instead, when
 * the grid carries a new force id. canTrackAppsFlyer combines the stored age state, the device
 * ad-tracking limit, GDPR consent and an in-app opt-out flag into one skip reason.
 */
package com.ixtenix.funnetworks.agegate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixtenix.funnetworks.ads.AdvertisingIdUtils;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.IOException;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Instance methods read through mContext, while the static methods take a Context, so both kinds
 * see the same "com.ixtenix.agegate" and "AdTracking" preference files.
 */
public class AgeGateInfo implements NonObfuscatable {

    private static final String TAG = AgeGateInfo.class.getSimpleName();
    protected Context mContext;
    /**
     * Fixed local threshold, also the default aGL when the grid's pC object omits it; checks
     * compare with a strict greater-than on the year difference, so 13 means a difference of at
     * least 14.
     */
    private static final int COMMON_AGE_ADULT = 13;

    /**
     * Preference file and key for the in-app ad-tracking switch, written by
     * setAdTrackingEnabledStatus and read with a default of true.
     */
    private static final String TRACKING_PREF_FILE = "AdTracking";
    private static final String CANT_TRACK_ENABLED_KEY = "enabled";

    public AgeGateInfo(Context context) {
        mContext = context;
    }

    /**
     * Leaves mContext unset, so any instance method that touches preferences or the grid needs the
     * public constructor.
     */
    private AgeGateInfo() {
        //empty
    }

    public boolean didFailAgeGateInOtherApps() {
        return AgeGateInfo.didFailAgeGateInOtherApps(mContext);
    }

    /**
     * Returns true when no cached grid can be parsed or it lacks uD.aGBY, and false when that
     * field is present or when reading throws an IOException.
     */
    public static boolean didFailAgeGateInOtherApps(Context context) {
        try {
            GridJSON gridJSON = Util.JSONToObj(context, "jsonResponse", GridJSON.class);
            if (gridJSON == null
                    || gridJSON.uD == null
                    || gridJSON.uD.aGBY == null)
                return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * False when there is no grid, no pC age limit or the read fails; otherwise the stored birth
     * year is checked against the grid's aGL.
     */
    public boolean canPassAge() {
        try {
            GridJSON gridJSON = Util.JSONToObj(mContext, "jsonResponse",
                    GridJSON.class);
            if (gridJSON == null || gridJSON.ageLimit == null) return false;
            return isUserOldEnough(getAgeGateYearOfBirth(), gridJSON);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only checks that the grid carries uD.aGG; the locally stored gender is not consulted.
     */
    public boolean canPassGender() {
        try {
            GridJSON gridJSON = Util.JSONToObj(mContext, "jsonResponse",
                    GridJSON.class);
            if (gridJSON == null || gridJSON.uD == null ||
                    gridJSON.uD.aGG == null) return false;
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * State and birth year are written together, so when the state is unchanged the new year is
     * dropped too, e.g. storing PASSED again with a different year keeps the old year.
     */
    public void setAgeGateState(AgeGateState state, int ageGateYearOfBirth) {
        Logger.debug("==AgeGate==", "Setting Age gate state: %s; Year of birth: %s",
                state, ageGateYearOfBirth);
        SharedPreferences prefs = mContext.getSharedPreferences("com.ixtenix.agegate",
                Context.MODE_PRIVATE);

        // don't write if current response equals new response
        if (state.getValue() == prefs.getInt("ageGateResponse",
                AgeGateState.AGE_GATE_NEVER_USED.getValue()))
            return;

        if (state == AgeGateState.AGE_GATE_CANCELLED &&
                prefs.getInt("ageGateResponse",
                        AgeGateState.AGE_GATE_NEVER_USED.getValue()) !=
                        AgeGateState.AGE_GATE_NEVER_USED.getValue()) {
            // only a never used gate may be set to cancelled
            return;
        }

        // write to sharedPreferences file
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // apply() updates the in-memory preferences at once, which lets setUserBirthYear read the
        // new state through getAgeGatePassed right after this call.
        prefsEditor.putInt("ageGateResponse", state.getValue());
        prefsEditor.putInt("ageGateYearOfBirth", ageGateYearOfBirth);
        prefsEditor.apply();
    }

    /**
     * 0 means no year is stored; isUserOldEnough and isProviderAgeGatePassed treat 0 as failing.
     */
    public int getAgeGateYearOfBirth() {
        Logger.debug("==AgeGate==", "Getting year of birth from shared prefs");
        SharedPreferences prefs = mContext.getSharedPreferences("com.ixtenix.agegate",
                Context.MODE_PRIVATE);
        return prefs.getInt("ageGateYearOfBirth", 0);
    }

    /**
     * UNDEFINED removes the key instead of storing its value; getAgeGateUserGender falls back to
     * UNDEFINED, so both give the same read.
     */
    public void setAgeGateUserGender(GenderGateState genderGateState) {
        Logger.debug("==AgeGate==", "Setting gender: %s", genderGateState);

        SharedPreferences prefs = mContext.getSharedPreferences("com.ixtenix.agegate",
                Context.MODE_PRIVATE);
        if (genderGateState != GenderGateState.GENDER_GATE_UNDEFINED) {
            prefs.edit().putInt("ageGateGender",
                    genderGateState.getValue()).apply();
        } else {
            prefs.edit().remove("ageGateGender").apply();
        }
    }

    public GenderGateState getAgeGateUserGender() {
        SharedPreferences prefs = mContext.getSharedPreferences("com.ixtenix.agegate",
                Context.MODE_PRIVATE);
        return GenderGateState.getGenderGateStateByValue(prefs.getInt(
                "ageGateGender",
                GenderGateState.GENDER_GATE_UNDEFINED.getValue()));
    }

    /**
     * Same read as the static overload below; a missing key counts as AGE_GATE_NEVER_USED.
     */
    public AgeGateState getAgeGateState() {
        SharedPreferences prefs = mContext.getSharedPreferences("com.ixtenix.agegate",
                Context.MODE_PRIVATE);

        AgeGateState agState = AgeGateState.getAgeGateStateByValue(prefs.getInt(
                "ageGateResponse", AgeGateState.AGE_GATE_NEVER_USED.getValue()));
        Logger.debug("==AgeGate==", "Response: %s", agState);
        return agState;
    }

    public static AgeGateState getAgeGateState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ixtenix.agegate",
                Context.MODE_PRIVATE);

        AgeGateState agState = AgeGateState.getAgeGateStateByValue(prefs.getInt(
                "ageGateResponse", AgeGateState.AGE_GATE_NEVER_USED.getValue()));
        Logger.debug("==AgeGate==", "Response: %s", agState);
        return agState;
    }

    /**
     * Uses whole calendar years only, with no month or day. With current year Y and aGL 16, birth
     * year Y-17 gives 17 > 16 and passes, while Y-16 fails.
     */
    private boolean isUserOldEnough(int ageGateBirthYear, GridJSON gridJSONAge) {
        if (ageGateBirthYear == 0) return false;

        if (gridJSONAge == null || gridJSONAge.ageLimit == null) {
            Logger.debug("==AgeGate==", "isUserOldEnough BE data missing, age gate should fail");
            return false;
        }

        Calendar cal = Calendar.getInstance();
        if (cal.get(Calendar.YEAR) - ageGateBirthYear > gridJSONAge.ageLimit.aGL)
            return true;

        return false;
    }

    /**
     * Ignores the grid and uses the fixed threshold 13, so a year difference of 14 or more is
     * needed.
     */
    private boolean isUserOldEnoughLocal(int ageGateBirthYear) {
        Calendar cal = Calendar.getInstance();
        if (cal.get(Calendar.YEAR) - ageGateBirthYear <= COMMON_AGE_ADULT ||
                ageGateBirthYear == 0)
            return false;
        return true;
    }

    /**
     * The gender gate depends only on the local threshold, not on the grid's age limit.
     */
    public boolean mustShowGenderGate() {
        return isUserOldEnoughLocal(getAgeGateYearOfBirth());
    }

    public void setUserGender(int gender) {
        setAgeGateUserGender(GenderGateState.getGenderGateStateByValue(gender));
    }

    public boolean getAgeGatePassed() {
        return getAgeGateState().equals(AgeGateState.AGE_GATE_PASSED);
    }

    /**
     * Any failure, including a null grid or missing pC, is caught by the broad catch and yields 0;
     * setUserBirthYear relies on 0 to suppress the sharing-changed event.
     */
    public int getGridAgeTreshold() {
        int ageLimit = 0;
        try {
            GridJSON gridJSONAge = Util.JSONToObj(mContext, "jsonResponse",
                    GridJSON.class);
            return gridJSONAge.ageLimit.aGL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ageLimit;
    }

    /**
     * Returns 1 for a never-used gate, 2 for a forced one and 0 for every other stored state.
     */
    public static int mustShowAgeGate(Context context) {
        switch (getAgeGateState(context)) {
            case AGE_GATE_NEVER_USED:
                Logger.debug("==AgeGate==", "Show AgeGate");
                return 1;
            case AGE_GATE_FORCE_SHOW:
                Logger.debug("==AgeGate==", "AgeGate forced");
                return 2;
            default:
                return 0;
        }
    }

    public static void setAdTrackingEnabledStatus(boolean trackingEnabled, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TRACKING_PREF_FILE,
                Context.MODE_PRIVATE);
        prefs.edit().putBoolean(CANT_TRACK_ENABLED_KEY, trackingEnabled).apply();
    }

    /**
     * True once any force id has been stored, whatever its value.
     */
    private boolean isForceAgeGate() {
        SharedPreferences agePrefs = mContext.getSharedPreferences("com.ixtenix.agegate",
                Context.MODE_PRIVATE);
        String forceGateId = agePrefs.getString("forceAgeGateId", null);
        return forceGateId != null;
    }

    /**
     * A grid force id that differs from the stored one is saved and the state becomes FORCE_SHOW
     * with year 0, skipping re-evaluation. A missing id, an equal id, or any exception (such as a
     * null grid) re-runs setUserBirthYear with the stored year instead.
     */
    public void verifyAgeGateStateFromGrid(Activity activity, BigQueryTracker tracker) {
        try {
            GridJSON gridJSONAge = Util.JSONToObj(mContext, "jsonResponse",
                    GridJSON.class);
            if (gridJSONAge.ageLimit.forceAgeGateId != null) {
                SharedPreferences agePrefs = mContext.getSharedPreferences("com.ixtenix.agegate",
                        Context.MODE_PRIVATE);
                String gateIdLoaded = agePrefs.getString("forceAgeGateId", "");
                if (!gateIdLoaded.equals(gridJSONAge.ageLimit.forceAgeGateId)) {
                    //  Store loaded gate id so the gate is forced only once per id
                    agePrefs.edit().
                            putString("forceAgeGateId", gridJSONAge.ageLimit.forceAgeGateId).apply();
                    setAgeGateState(AgeGateState.AGE_GATE_FORCE_SHOW, 0);
                    Logger.debug("==AgeGate==", "Going to forcibly show AgeGate on the next run!");
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setUserBirthYear(activity, tracker, getAgeGateYearOfBirth());
    }

    /**
     * The grid is read through mContext, but preferences and events use the passed context. The
     * return value reflects the year stored after this call, so a failed gate returns false.
     */
    public boolean setUserBirthYear(final Context context, BigQueryTracker tracker, int year) {
        if (year < 0) {
            year = 0;
        }
        Logger.debug("==AgeGate==", "Setting user birth year: %s", year);

        // stays pending until the grid age limit is known
        AgeGateState stateToSet = AgeGateState.AGE_GATE_GRID_LIMIT_PENDING;
        GridJSON gridJSON = null;
        try {
            gridJSON = Util.JSONToObj(mContext, "jsonResponse", GridJSON.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        boolean hasJSON = (gridJSON != null && gridJSON.ageLimit != null);
        if (hasJSON) {
            // With grid data present, a birth year of 0 always gives FAILED because
            // isUserOldEnough rejects 0.
            stateToSet = isUserOldEnough(year, gridJSON) ?
                    AgeGateState.AGE_GATE_PASSED : AgeGateState.AGE_GATE_FAILED;
        }

        if (stateToSet == AgeGateState.AGE_GATE_FAILED && hasJSON) {
            // when we fail the age gate, purge the gender and age users entered
            Logger.debug("==AgeGate==", "User is underaged in particular country, forgetting age and gender");
            setAgeGateUserGender(GenderGateState.GENDER_GATE_UNDEFINED);
            year = 0;
        }

        // Read before writing so the transition can be detected; passed is read after, so it
        // reflects the state just written.
        final AgeGateState prevState = getAgeGateState();
        setAgeGateState(stateToSet, year);

        final boolean passed = getAgeGatePassed();

        if (prevState != stateToSet) {
            // The sharing-enabled event marks only the first decision, from never-used, pending or
            // forced to passed or failed. A later passed-to-failed change skips it but still fires
            // the EventBus notification below.
            if ((prevState.equals(AgeGateState.AGE_GATE_NEVER_USED) ||
                    prevState.equals(AgeGateState.AGE_GATE_GRID_LIMIT_PENDING) ||
                    prevState.equals(AgeGateState.AGE_GATE_FORCE_SHOW)) &&
                    (stateToSet.equals(AgeGateState.AGE_GATE_PASSED) ||
                            stateToSet.equals(AgeGateState.AGE_GATE_FAILED))) {
                if (Logger.isDebugEnabled()) {
                    Logger.debug("==AgeGate==", "eid:sharing-enabled, p1:%s p3:%s p4:%s",
                            (passed ? "yes" : "no"),
                            (passed ? getAgeGateYearOfBirth() : "null"),
                            getGridAgeTreshold());
                }

                // p1 is yes or no, p3 holds the birth year only when passed, p4 holds the grid
                // threshold (0 if unreadable), and p5 is "force" when the decision came from a
                // forced gate.
                BigQueryEvent.Builder bqBuilder = new BigQueryEvent.Builder(
                        "app-features", "sharing-enabled");
                bqBuilder.setElapsedTime(GridManager.getGts(context));
                bqBuilder.setP1(passed ? "yes" : "no");
                if (passed) {
                    bqBuilder.setP3(getAgeGateYearOfBirth());
                }
                bqBuilder.setP4(getGridAgeTreshold());

                if (prevState.equals(AgeGateState.AGE_GATE_FORCE_SHOW)) {
                    bqBuilder.setP5("force");
                }

                tracker.addEvent(bqBuilder.build(context), true);
                tracker.sendEventsToBackend(true);
            }

            // Posting to the main looper fires the event on the main thread whatever thread called
            // this; the runnable re-reads the stored state when it runs.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    EventBus.getInstance().fireEvent(CommonEvents.AGEGATE_STATE_CHANGED,
                            getAgeGateState().equals(AgeGateState.AGE_GATE_PASSED));
                }
            });
        }

        SharedPreferences agePrefs = context.getSharedPreferences("com.ixtenix.agegate",
                Context.MODE_PRIVATE);

        // -1 means no threshold was ever saved, which the positive check below excludes.
        final int prevThresh = agePrefs.getInt("preGridAgeGateThreshold", -1);

        // Example: stored 13 and grid now 16 sends sharing-changed. An unreadable grid gives 0 and
        // sends nothing, and once 0 is saved below, the next change also sends nothing because
        // prevThresh must be positive.
        if (prevThresh > 0 && getGridAgeTreshold() != prevThresh &&
                getGridAgeTreshold() != 0) {
            if (Logger.isDebugEnabled()) {
                Logger.debug("==AgeGate==", "eid:sharing-changed, p1:%s p3:%s p4:%s",
                        (passed ? "yes" : "no"),
                        (passed ? getAgeGateYearOfBirth() : "null"),
                        getGridAgeTreshold());
            }

            BigQueryEvent.Builder bqBuilder = new BigQueryEvent.Builder(
                    "app-features", "sharing-changed");
            bqBuilder.setElapsedTime(GridManager.getGts(context));
            bqBuilder.setP1(passed ? "yes" : "no");
            if (passed) {
                bqBuilder.setP3(getAgeGateYearOfBirth());
            }
            bqBuilder.setP4(getGridAgeTreshold());

            tracker.addEvent(bqBuilder.build(context), true);
            tracker.sendEventsToBackend(true);
        }

        // Saved on every call, including 0 when the grid can't be read.
        agePrefs.edit().putInt("preGridAgeGateThreshold",
                getGridAgeTreshold()).apply();

        return mustShowGenderGate();
    }

    /**
     * A threshold of 0 or less passes everyone. Otherwise the year difference must exceed it, e.g.
     * a threshold of 18 needs a difference of at least 19, and no stored year fails.
     */
    public boolean isProviderAgeGatePassed(int providerAgeThreshold) {
        if (providerAgeThreshold <= 0) return true;
        int year = getAgeGateYearOfBirth();
        if (year == 0) return false;

        Calendar cal = Calendar.getInstance();
        if ((cal.get(Calendar.YEAR) - year) <= providerAgeThreshold) {
            //invalid age
            return false;
        } else {
            return true;
        }
    }

    /**
     * An empty name is logged with an exception for its stack trace and refused, while names
     * starting with "s2s:" in any case pass here.
     */
    public boolean haveConsentForProvider(String providerName) {
        if (TextUtils.isEmpty(providerName)) {
            Logger.error("Consent", "Provider name is null or empty. Missing setNetworkName() " +
                            "call in AdapterList when registering provider",
                    new Exception("Provider name is null or empty. Missing setNetworkName() " +
                            "call in AdapterList when registering provider."));
            return false;

        }

        // s2s providers are allowed here; their consent is checked later
        if (providerName.toLowerCase().startsWith("s2s:")) {
            Logger.debug(TAG, "S2S provider - skipping consent check. Must be checked later");
            return true;
        }

        return ConsentTool.getInstance(mContext).haveConsent(providerName);
    }

    public boolean isGdprCountry() {
        return ConsentTool.getInstance(mContext).isGdprCountry();
    }

    /**
     * Defaults to enabled when setAdTrackingEnabledStatus was never called.
     */
    public static boolean getAdTrackingEnabledStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TRACKING_PREF_FILE,
                Context.MODE_PRIVATE);
        return prefs.getBoolean(CANT_TRACK_ENABLED_KEY, true);
    }

    /**
     * Compares the raw stored int instead of mapping it to an AgeGateState.
     */
    public static boolean getStoredAgeGatePassed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ixtenix.agegate",
                Context.MODE_PRIVATE);

        return (prefs.getInt("ageGateResponse",
                AgeGateState.AGE_GATE_NEVER_USED.getValue())
                == AgeGateState.AGE_GATE_PASSED.getValue());
    }

    public static boolean getStoredAgeGateForceShow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ixtenix.agegate",
                Context.MODE_PRIVATE);

        return (prefs.getInt("ageGateResponse",
                AgeGateState.AGE_GATE_NEVER_USED.getValue())
                == AgeGateState.AGE_GATE_FORCE_SHOW.getValue());
    }

    /**
     * Checks run in a fixed order and the first failure decides the reason: stored age pass,
     * device limit-ad-tracking, then GDPR consent in GDPR countries or the in-app switch
     * elsewhere.
     */
    public static AdapterSkipReason canTrackAppsFlyer(String providerName, Context context) {
        if (!AgeGateInfo.getStoredAgeGatePassed(context)) {
            Logger.debug(TAG, "User did not pass age by being over 13. Returning false for age gate");
            return AdapterSkipReason.AGE_GATE_FAILED;
        }
        if (AdvertisingIdUtils.isLimitAdTrackingEnabled()) {
            Logger.debug(TAG, "AdTracking is disabled. Returning false for age gate");
            return AdapterSkipReason.IBA_OPT_OUT_PHONE;
        }
        ConsentTool consentTool = ConsentTool.getInstance(context);
        if (consentTool.isGdprCountry()) {
            Logger.debug(TAG, "Checking for GDPR consent");
            if (!consentTool.haveConsent(providerName)) {
                Logger.debug(TAG, "User not consented");
                return AdapterSkipReason.CONSENT_FAILED;
            }
        } else {
            Logger.debug(TAG, "Checking for IBA opt out");
            if (!AgeGateInfo.getAdTrackingEnabledStatus(context)) {
                Logger.debug(TAG, "AdTracking is disabled in app settings. Returning false for age gate");
                return AdapterSkipReason.IBA_OPT_OUT_SETTINGS;
            }
        }
        return AdapterSkipReason.PASSED;
    }

    /**
     * Parsed from the cached "jsonResponse" by Util.JSONToObj; JSON keys "uD" and "pC" map to
     * these fields, and absent objects stay null.
     */
    protected static class GridJSON implements NonObfuscatable {
        @JsonProperty("uD")
        public uD uD = null;

        @JsonProperty("pC")
        public LegalAgeLimit ageLimit = null;

        public static class uD implements NonObfuscatable {
            @JsonProperty("aGBY")
            public String aGBY = null;
            @JsonProperty("aGG")
            public String aGG = null;

        }

        public static class LegalAgeLimit implements NonObfuscatable {
            @JsonProperty("aGL")
            public int aGL = COMMON_AGE_ADULT;

            @JsonProperty("ePLT")
            public boolean ePLT = false;

            /**
             * Grid id that forces the gate; verifyAgeGateStateFromGrid stores it so a given id
             * forces the gate only until it is saved.
             */
            @JsonProperty("fAG")
            public String forceAgeGateId = null;
        }
    }

}
