/*
 * Records whether the user passed the age gate and decides whether the app should ask for an age.
 * checkAge reads one stored boolean from the app preferences, unless the static debug mode says
 * never to ask. setUserOldEnough derives adulthood from a birth year and the current calendar
 * year. It logs a sharing event only the first time an answer is stored, then saves both the flag
 * and the year. setEventTracker must be called before the first setUserOldEnough, because that
 * path uses the tracker.
 */
package com.ixtenix.funnetworks.util.agegate;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.tracker.EventTrackerCommonEvents;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.Calendar;

public abstract class AgeGateUtil {
    public static final String PREF_AGE_SCREEN_OLD_ENOUGH_KEY = "ageScreenOldEnough";

    /**
     * Compared with a strict greater-than against the year difference, so a user needs a
     * difference of at least 14 to pass.
     */
    public static final int AGE_SCREEN_AGE_ADULT = 13;
    public static final String PREF_AGE_SCREEN_YEAR_OF_BIRTH = "ageScreenYearOfBirth";
    public static final String PREF_DEBUG_AGE_GATE_KEY = "debugAgeGate";

    public static final String FLURRY_SHARING_ENABLED_EVENT_ID = "SharingEnabled";
    public static final String FLURRY_SHARING_ENABLED_PARAM_ID = "enabled";

    /**
     * Shared by all callers; it is read only when setUserOldEnough stores a first answer.
     */
    private static EventTracker eventTracker;
    public static void setEventTracker(EventTracker eventTracker) {
        AgeGateUtil.eventTracker = eventTracker;
    }

    public enum AgeCheckDebug {
        SET_BY_GRID, ONCE, NEVER
    }

    public enum AgeCheckResult {
        ASK_FOR_AGE, DONT_ASK_FOR_AGE, IS_OLD_ENOUGH, NOT_OLD_ENOUGH
    }

    /**
     * Public and mutable; NEVER makes checkAge return DONT_ASK_FOR_AGE without reading any
     * preferences.
     */
    public static AgeCheckDebug ageCheckDebug = AgeCheckDebug.SET_BY_GRID;

    public static AgeCheckResult checkAge(Context context) {
        return checkAge(Util.getAppSharedPreferences(context), Util.getGridSharedPreferences(context));
    }

    public static AgeCheckResult checkAge(SharedPreferences preferences, SharedPreferences gridPreferences) {
        if (ageCheckDebug == AgeCheckDebug.NEVER) {
            return AgeCheckResult.DONT_ASK_FOR_AGE;
        }

        AgeCheckResult result = null;

        // Checking for the key's presence separates "never answered" from a stored false, which
        // the default of getBoolean alone could not do.
        if (preferences.contains(PREF_AGE_SCREEN_OLD_ENOUGH_KEY)) {
            if (preferences.getBoolean(PREF_AGE_SCREEN_OLD_ENOUGH_KEY, false)) {
                result = AgeCheckResult.IS_OLD_ENOUGH;
            } else {
                result = AgeCheckResult.NOT_OLD_ENOUGH;
            }
        }
        if (result != null) {
            return result;
        }

        if (ageCheckDebug == AgeCheckDebug.ONCE) {
            return AgeCheckResult.ASK_FOR_AGE;
        }

        return AgeCheckResult.ASK_FOR_AGE;
    }

    public static void setUserOldEnough(Context context, int year) {
        Logger.debug("==077==", "yob = %s", year);
        boolean isAdult = isUserOldEnough(year);

        SharedPreferences prefs = Util.getAppSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // If was not already set, log a sharing enabled/disabled event.
        if (!prefs.contains(PREF_AGE_SCREEN_OLD_ENOUGH_KEY)) {
            Util.getGridSharedPreferences(context);

            // Sent as parameter p1; it reflects the outcome of the age check.
            String agree = isAdult ? "yes" : "no";
            eventTracker.logEvent(EventTrackerCommonEvents.eventSharingEnabled, "p1", agree);
        }

        editor.putBoolean(PREF_AGE_SCREEN_OLD_ENOUGH_KEY, isAdult);
        // The birth year is kept only for users who are old enough. An under-age answer stores -1,
        // which is also getYearOfBirth's default, so the year alone cannot tell "too young" from
        // "never asked".
        editor.putInt(PREF_AGE_SCREEN_YEAR_OF_BIRTH, isAdult ? year : -1);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a checkAge right after this already sees the new flag.
        editor.apply();
    }

    /**
     * Returns -1 both when no answer is stored and when the stored answer was under-age.
     */
    public static int getYearOfBirth(Context context) {
        return Util.getAppSharedPreferences(context).getInt(PREF_AGE_SCREEN_YEAR_OF_BIRTH, -1);
    }

    private static boolean isUserOldEnough(int yob) {
        int nowYear = Calendar.getInstance().get(Calendar.YEAR);
        int age = nowYear - yob;

        // Only calendar years are compared, so the birthday within the year is ignored. In 2020, a
        // birth year of 2007 gives 13 and fails, while 2006 gives 14 and passes.
        return age > AGE_SCREEN_AGE_ADULT;
    }
}
