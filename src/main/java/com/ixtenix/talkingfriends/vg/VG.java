/*
 * Counts showings of a button in the private "prefs" shared preferences, and skips debug runs and
 * users who have purchased.
 */
package com.ixtenix.talkingfriends.vg;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Logger;

/**
 * Counts the impressions of the VG button in the "prefs" file; debug builds and paying users are
 * not counted.
 */
public class VG {

    private static final String TAG = VG.class.getSimpleName();

    private static final String IMPRESSIONS_KEY = "vgButtonImpressions";

    private final SharedPreferences prefs;

    private final boolean debugMode;

    private final boolean notPurchased;

    public VG(Context context, boolean debugMode, boolean notPurchased) {
        this.prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        this.debugMode = debugMode;
        this.notPurchased = notPurchased;
    }

    public void reportVGButtonImpression() {
        Logger.debug(TAG, "VG button impression, debugMode = %s, notPurchased = %s", debugMode, notPurchased);
        // A showing is counted only when debugMode is false and notPurchased is true.
        if (debugMode || !notPurchased) {
            return;
        }
        // Read, add one, write back: a missing key counts from 0, so the first counted showing
        // stores 1. apply writes the change in the background.
        prefs.edit().putInt(IMPRESSIONS_KEY, prefs.getInt(IMPRESSIONS_KEY, 0) + 1).apply();
    }
}
