/*
 * Tracks app sessions in a preferences file of their own. endSession records when use stopped, and
 * startSession uses the stored start and end times to decide whether the gap is long enough to
 * begin a new, numbered session.
 */
package com.ixtenix.promo.news;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Logger;

/**
 * News helper.
 */
public class NewsHelper {

    public static final String NEWS_SESSION_PREF_KEY = "NewsHelper.Session";
    public static final String NEWS_SESSION_START_KEY = "NewsHelper.Session.Start";
    public static final String NEWS_SESSION_END_KEY = "NewsHelper.Session.End";
    public static final String NEWS_SESSION_ID_KEY = "NewsHelper.Session.Id";

    private Context context;

    public NewsHelper(Context context) {
        this.context = context;
    }

    public boolean startSession() {
        SharedPreferences prefSession = context.getSharedPreferences(NEWS_SESSION_PREF_KEY, Context.MODE_PRIVATE);

        // drop stored session times of the wrong type:
        try {
            // getLong throws ClassCastException when a key holds a value of another type. Removing
            // such a key lets the reads below fall back to -1.
            prefSession.getLong(NEWS_SESSION_START_KEY, -1);
        } catch (ClassCastException e) {
            prefSession.edit().remove(NEWS_SESSION_START_KEY).apply();
        }
        try {
            prefSession.getLong(NEWS_SESSION_END_KEY, -1);
        } catch (ClassCastException e) {
            prefSession.edit().remove(NEWS_SESSION_END_KEY).apply();
        }
        long lastSessionStart = prefSession.getLong(NEWS_SESSION_START_KEY, -1);
        long lastSessionEnd = prefSession.getLong(NEWS_SESSION_END_KEY, -1);
        long currentTime = System.currentTimeMillis();

        boolean isNewSession = false;

        // A new session needs both times recorded, the end later than the start, and more than
        // three minutes since the end. For example, an end at 1,000,000 ms needs currentTime above
        // 1,180,000. The id then rises by one from its stored value (0 if absent), and the start
        // is reset to now.
        if (lastSessionStart != -1 && lastSessionEnd != -1 && currentTime > (lastSessionEnd + (3 * 60 * 1000)) && lastSessionEnd > lastSessionStart) {

            // start new session:
            int newSessionId = prefSession.getInt(NEWS_SESSION_ID_KEY, 0);
            SharedPreferences.Editor prefSessionEditor = prefSession.edit();
            prefSessionEditor.putLong(NEWS_SESSION_START_KEY, currentTime);
            prefSessionEditor.putInt(NEWS_SESSION_ID_KEY, newSessionId + 1);
            prefSessionEditor.apply();

            Logger.debug("NewsHelper", "New session");
            isNewSession = true;
        }

        // On the very first run only the start time is saved and false is returned. Until
        // endSession has run once, the end stays -1 and no new session can begin.
        if (lastSessionStart == -1) {
            SharedPreferences.Editor prefSessionEditor = prefSession.edit();
            prefSessionEditor.putLong(NEWS_SESSION_START_KEY, currentTime);
            prefSessionEditor.apply();
        }

        return isNewSession;
    }

    public void endSession() {
        SharedPreferences prefSession = context.getSharedPreferences(NEWS_SESSION_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefSessionEditor = prefSession.edit();
        prefSessionEditor.putLong(NEWS_SESSION_END_KEY, System.currentTimeMillis());
        prefSessionEditor.apply();
    }
}
