/*
 * Stores local reminders in the "prefs" SharedPreferences file under numbered keys and schedules
 * an AlarmManager broadcast for each one; the broadcast comes back to onReceive, which turns the
 * stored fields into a push-style intent. setReminder writes a slot at the current "reminderId"
 * counter and then calls setAlarm, which schedules the alarm and advances the counter. The counter
 * is shared state: clearReminders and the reboot receiver loop from 0 up to it. onReceive only
 * reads slots, so a fired reminder's data stays until clearReminders removes it.
 */
package com.ixtenix.engine.reminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixtenix.funnetworks.push.DisabledNotifications;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.util.Logger;

public class LocalReminder extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms built by setAlarm carry the reminder id as their only extra, so a broadcast
        // without extras has no slot to look up.
        if (intent.getExtras() == null) return;

        int id = intent.getExtras().getInt("id");

        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Each field is read under its key plus the id; id 3, for example, reads "reminderText3".
        // Keys that clearReminders removed come back as null or 0.
        String message = pref.getString("reminderText" + id, null);
        String sound = pref.getString("reminderSound" + id, null);
        String icon = pref.getString("reminderIcon" + id, null);
        String altId = pref.getString("reminderAltId" + id, null);
        String group = pref.getString("reminderGroup" + id, null);
        long expTs = pref.getLong("reminderExpTs" + id, 0);
        String button1 = pref.getString("reminder1Button" + id, null);
        String action1 = pref.getString("reminder1Action" + id, null);
        String icon1 = pref.getString("reminder1Icon" + id, null);
        String button2 = pref.getString("reminder2Button" + id, null);
        String action2 = pref.getString("reminder2Action" + id, null);
        String icon2 = pref.getString("reminder2Icon" + id, null);
        // A missing text means the slot was cleared or never written, so nothing is shown.
        if (message == null) return;

        // An expTs of 0 means the reminder never expires. With expTs 1000 and a current time of
        // 1500, the reminder is dropped even though its alarm already fired.
        if (expTs != 0 && System.currentTimeMillis() > expTs) {
            Logger.debug("LocalReminder", "Will not show notification for expired reminder: %s", altId);
            return;
        }

        Intent i = new Intent();

        // The same text fills both "short" and "long", and "reminder" true marks the intent as
        // coming from a local reminder rather than a server push.
        i.putExtra("short", message);
        i.putExtra("long", message);

        // A custom sound sends the notification to the "default" channel; without one, the
        // "notification" channel is used.
        if (sound != null) {
            i.putExtra("sound", sound);
            i.putExtra("channelID", "default");
        } else {
            i.putExtra("channelID", "notification");
        }

        i.putExtra("icon", icon);
        i.putExtra("altId", altId);
        i.putExtra("group", group);
        i.putExtra("reminder", true);
        i.putExtra("button1", button1);
        i.putExtra("action1", action1);
        i.putExtra("icon1", icon1);
        i.putExtra("button2", button2);
        i.putExtra("action2", action2);
        i.putExtra("icon2", icon2);
        // The intent is handed first to PushHandler and then, unchanged, to LocalReReminder.
        PushHandler.onMessage(context, i, true);

        // launch re-reminder
        LocalReReminder.onMessage(context, i);
    }

    // set one local reminder alarm
    public static void setAlarm(Context context, int id, boolean create) {
        // The id doubles as the PendingIntent request code, so each slot owns one alarm, and a
        // later call for the same id targets that same alarm.
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        long ts = pref.getLong("reminderTs" + id, 0);
        // A stored time of 0 means the slot is empty or cleared, so no alarm is touched.
        if (ts == 0) return;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, LocalReminder.class);
        i.putExtra("id", id);
        PendingIntent pi =
                PendingIntent.getBroadcast(
                        context,
                        id,
                        i,
                        0
                );
        // Cancelling first removes any alarm already pending for this id, so repeated calls never
        // leave two alarms.
        am.cancel(pi); // Cancels alarm
        // create is true when setAlarm is called from setReminder; that path schedules even a time
        // in the past and also advances the counter.
        if (create) {
            setAlarmPerAndroidVersion(am, AlarmManager.RTC_WAKEUP, ts, pi);

            // increase the id for next reminder
            SharedPreferences.Editor edit = pref.edit();
            // The counter moves to id+1 so the next setReminder gets a fresh slot; scheduling id
            // 4, for example, sets reminderId to 5.
            edit.putInt("reminderId", id + 1);
            edit.apply();
        } else {
            // reinstate the unfired alarm
            if (ts > System.currentTimeMillis()) {
                // Replays with create false restore only alarms still in the future. Past slots
                // stay unscheduled but keep their data.
                setAlarmPerAndroidVersion(am, AlarmManager.RTC_WAKEUP, ts, pi);
            }
        }
    }


    /**
     * Uses the most precise call the platform offers. API 23 and later use an exact alarm that may
     * fire while the device idles, API 21–22 use setExact, and older versions use plain set.
     */
    private static void setAlarmPerAndroidVersion(AlarmManager alarmManager, int alarmType, long triggerAtTime, PendingIntent operation) {
        //sets an Android specific alarm depending on the Android version
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(alarmType, triggerAtTime, operation);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alarmManager.setExact(alarmType, triggerAtTime, operation);
            } else {
                alarmManager.set(alarmType, triggerAtTime, operation);
            }
        } catch (NullPointerException exception) {
            // A NullPointerException from the alarm service is logged and swallowed, leaving the
            // reminder stored but unscheduled.
            Logger.warning("setAlarm", "Unable to set Alarm", exception);
        }
    }

    // clear message vault and all alarms
    public static void clearReminders(Context context) {
        // clear any shown notifications
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A failure to cancel shown notifications is ignored, so stored reminders and alarms are
        // still cleared.
        try {
            mNM.cancelAll();
        } catch (Exception e) {
        }
        PushHandler.clearExpandedNotifications(context);

        LocalReReminder.clearReminders(context);
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Only slots 0 through reminderId-1 are visited; with reminderId 3, slots 0, 1 and 2 are
        // wiped.
        int n = pref.getInt("reminderId", 0);
        for (int i = 0; i < n; i++) {
            // Putting null removes the key, and the zeroed times match the empty-slot checks in
            // setAlarm and onReceive.
            edit.putString("reminderText" + i, null);
            edit.putString("reminderSound" + i, null);
            edit.putString("reminderIcon" + i, null);
            edit.putString("reminderAltId" + i, null);
            edit.putString("reminderGroup" + i, null);
            edit.putLong("reminderTs" + i, 0);
            edit.putLong("reminderExpTs" + i, 0);
            edit.putString("reminder1Button" + i, null);
            edit.putString("reminder1Action" + i, null);
            edit.putString("reminder1Icon" + i, null);
            edit.putString("reminder2Button" + i, null);
            edit.putString("reminder2Action" + i, null);
            edit.putString("reminder2Icon" + i, null);

            // The intent is rebuilt with the same component and the same request code. Extras take
            // no part in PendingIntent matching, so this finds the alarm that setAlarm created.
            Intent launchIntent = new Intent(context, LocalReminder.class);
            launchIntent.putExtra("id", i);
            // The same request code as in setAlarm, the reminder id.
            PendingIntent launchPendingIntent = PendingIntent.getBroadcast(context, i, launchIntent, 0);
            am.cancel(launchPendingIntent); // Cancels alarm
        }
        // Resetting the counter lets new reminders reuse ids from 0.
        edit.putInt("reminderId", 0);
        edit.apply();
    }

    /**
     * The shorter overloads pass null for every button field and 0 for the expiry, which means the
     * reminder never expires.
     */
    public static void setReminder(Context context, String message, long ts, String sound, String icon, String altId, String group) {
        setReminder(context, message, ts, sound, icon, altId, group, null, null, null, null, null, null);
    }

    public static void setReminder(Context context, String message, long ts, String sound, String icon, String altId, String group, final String button1, final String action1, final String icon1, final String button2, final String action2, final String icon2) {
        setReminder(context, message, ts, 0, sound, icon, altId, group, button1, action1, icon1, button2, action2, icon2);
    }

    public static void setReminder(Context context, String message, long ts, long expTs, String sound, String icon, String altId, String group, final String button1, final String action1, final String icon1, final String button2, final String action2, final String icon2) {
        Logger.debug("setReminder", "%s, %s, %s, %s", message, ts, sound, icon);

        // Nothing is stored or scheduled while local notifications are disabled.
        if (DisabledNotifications.isLocalNotificationDisabled(context)) {
            Logger.info("PushHandler", "Not scheduling local notification - turned off in grid");
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The current counter value becomes this reminder's id; setAlarm advances it afterwards.
        int id = pref.getInt("reminderId", 0);
        SharedPreferences.Editor edit = pref.edit();

        edit.putString("reminderText" + id, message);
        edit.putString("reminderSound" + id, sound);
        edit.putString("reminderIcon" + id, icon);
        edit.putString("reminderAltId" + id, altId);
        edit.putString("reminderGroup" + id, group);
        edit.putLong("reminderTs" + id, ts + 500); // small offset added to the scheduled time
        edit.putLong("reminderExpTs" + id, expTs);
        edit.putString("reminder1Button" + id, button1);
        edit.putString("reminder1Action" + id, action1);
        edit.putString("reminder1Icon" + id, icon1);
        edit.putString("reminder2Button" + id, button2);
        edit.putString("reminder2Action" + id, action2);
        edit.putString("reminder2Icon" + id, icon2);
        // apply updates the in-memory preferences at once, so setAlarm below already reads the new
        // time. A ts of 10000, for example, is read there as 10500.
        edit.apply();

        setAlarm(context, id, true);
    }
}
