/*
 * Handles a broadcast by rescheduling every stored local reminder whose time is still in the
 * future, then lets LocalReReminder restore its own state.
 */
package com.ixtenix.engine.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Logger;

public class LocalReminderReboot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("LocalReminderReboot", "onReceive()");
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The counter bounds the loop; create false keeps the counter as it is and skips times
        // already past.
        int n = pref.getInt("reminderId", 0);
        for (int i = 0; i < n; i++) {
            LocalReminder.setAlarm(context, i, false);
        }

        LocalReReminder.onScreenUnlock(context);
    }
}
