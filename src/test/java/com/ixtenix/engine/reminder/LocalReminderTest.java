/*
 * Robolectric tests drive LocalReminder through its static setReminder and clearReminders calls
 * and watch the shadowed AlarmManager and NotificationManager of the test application. Each test
 * schedules reminders, fires a captured alarm with fire, and then checks which notifications
 * appeared or which alarms remain. The boot test sends ACTION_BOOT_COMPLETED to see reminders
 * rebuilt from stored state. Other tests store a grid response that switches local notifications
 * off, or clear the reminders before a late alarm fires.
 */
package com.ixtenix.engine.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixtenix.funnetworks.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalReminderTest {

	private Application context;
	private AlarmManager alarmManager;
	private NotificationManager notificationManager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void reminderAlarmShowsTheNotification() throws Exception {
		long ts = System.currentTimeMillis() + 60000;
		LocalReminder.setReminder(context, "Come back!", ts, "ding", null, "daily", "g1");

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		// The alarm fires 500 ms after the requested time. For example, ts = now + 60000 gives a
		// trigger of now + 60500, the same offset the reboot test expects.
		assertEquals(ts + 500, alarm.getTriggerAtMs());
		fire(alarm);

		List<Notification> shown = shadowOf(notificationManager).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Come back!", shadowOf(shown.get(0)).getContentText());
		// The reminder is posted on the "default" notification channel.
		assertEquals("default", shown.get(0).getChannelId());
	}

	@Test
	public void clearingCancelsEveryReminderAlarm() {
		long ts = System.currentTimeMillis() + 60000;
		LocalReminder.setReminder(context, "one", ts, null, null, "a", null);
		LocalReminder.setReminder(context, "two", ts + 1000, null, null, "b", null);
		LocalReminder.setReminder(context, "three", ts + 2000, null, null, "c", null);
		// Three calls with different times leave three alarms, so a new reminder does not replace
		// the previous one.
		assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());

		LocalReminder.clearReminders(context);

		assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
	}

	@Test
	public void rebootSetsTheStoredFutureRemindersAgainAndShowsTheLastReminderOnceMore() throws Exception {
		long now = System.currentTimeMillis();
		// This reminder lies in the past, and its alarm is fired at once, so its text becomes the
		// last reminder shown before the reboot.
		LocalReminder.setReminder(context, "shown before the reboot", now - 10000, null, null, "a", null);
		fire(shadowOf(alarmManager).getNextScheduledAlarm());
		LocalReminder.setReminder(context, "later", now + 60000, null, null, "b", null);
		// the reboot drops the alarms and the tray
		alarmManager.cancel(PendingIntent.getBroadcast(context, 1, new Intent(context, LocalReminder.class), 0));
		notificationManager.cancelAll();
		// Cancelling an intent with request code 1 aimed at LocalReminder removed the one
		// remaining alarm, so this intent matches the one the reminder was scheduled with.
		assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot broadcast is handled on the main looper, so the looper must be idled before
		// anything is checked.
		ShadowLooper.idleMainLooper();

		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		// Only the future reminder is scheduled again, with the same +500 ms offset; the past one
		// is not.
		assertEquals(now + 60500, alarms.get(0).getTriggerAtMs());
		List<Notification> shown = shadowOf(notificationManager).getAllNotifications();
		assertEquals(1, shown.size());
		// The tray shows the reminder that was shown before the reboot once more.
		assertEquals("shown before the reboot", shadowOf(shown.get(0)).getContentText());
	}

	@Test
	public void disabledLocalNotificationsAreNeitherScheduledNorShown() throws Exception {
		LocalReminder.setReminder(context, "set before the grid turned them off", System.currentTimeMillis() + 1000, null, null, "a", null);
		// A stored grid response with disabledNotifications.local set to true turns local
		// reminders off from this point on.
		Util.storeData(context, "jsonResponse", "{\"disabledNotifications\":{\"local\":true}}");

		LocalReminder.setReminder(context, "not scheduled", System.currentTimeMillis() + 5000, null, null, "b", null);
		// Only the alarm set before the switch exists, so the second setReminder scheduled
		// nothing.
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
		fire(shadowOf(alarmManager).getNextScheduledAlarm());

		// Even the alarm set before the switch shows nothing, so the setting is checked again when
		// an alarm fires.
		assertEquals(0, shadowOf(notificationManager).size());
	}

	@Test
	public void lateAlarmAfterClearingShowsNothing() throws Exception {
		LocalReminder.setReminder(context, "cleared", System.currentTimeMillis() + 1000, null, null, "a", null);
		// Unlike getNextScheduledAlarm, peek leaves the alarm in the shadow's list, so the check
		// at the end sees whether clearReminders removed it.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		LocalReminder.clearReminders(context);

		fire(alarm);

		assertEquals(0, shadowOf(notificationManager).size());
		// Clearing removes the stored reminder text under "reminderText0" in "prefs", and the late
		// alarm does not write it back.
		assertNull(context.getSharedPreferences("prefs", 0).getString("reminderText0", null));
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
	}

	private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws PendingIntent.CanceledException {
		// send delivers the broadcast, and idling the main looper then runs the receiver so that
		// its notification exists before the asserts.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
	}
}
