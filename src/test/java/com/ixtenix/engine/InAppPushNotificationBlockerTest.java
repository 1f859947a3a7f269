/*
 * Checks where a push goes depending on whether the game activity is running. While it is resumed,
 * a local reminder reaches the engine as an _OnPushNotification message whose JSON holds its id
 * and short text, and no tray notification is posted. While it is paused, the reminder lands in
 * the tray and the engine gets nothing. Remote pushes, sent as the package's PUSH broadcast, take
 * their id from the pnd extra. Alarms are fired by hand through Robolectric's alarm shadow.
 */
package com.ixtenix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gameengine.GameEngine;
import com.ixtenix.engine.reminder.LocalReminder;
import com.ixtenix.testing.Reset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppPushNotificationBlockerTest {

	private ActivityController<EngineHelper> controller;
	private EngineHelper main;
	private NotificationManager notificationManager;

	@Before
	public void setUp() {
		Reset.eventBus();
		GameEngine.clearMessages();
		// setup takes the activity to resumed, which is the running state the first two tests rely
		// on.
		controller = Robolectric.buildActivity(EngineHelper.class).setup();
		main = controller.get();
		notificationManager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void reminderWhileTheGameRunsGoesToTheEngineNotTheTray() throws Exception {
		// The reminder is due a second from now, but fireNextAlarm fires it at once instead of
		// waiting.
		LocalReminder.setReminder(main, "Come back!", System.currentTimeMillis() + 1000, null, null, "daily", null);
		fireNextAlarm();

		assertEquals(0, notificationManager.getActiveNotifications().length);
		List<String> pushes = pushesToTheEngine();
		assertEquals(1, pushes.size());
		assertTrue(pushes.get(0), pushes.get(0).contains("\"id\":\"daily\""));
		assertTrue(pushes.get(0), pushes.get(0).contains("\"short\":\"Come back!\""));
	}

	@Test
	public void remotePushIdComesFromItsPndExtra() {
		// pnd 42 gives the id remote-42.
		main.sendBroadcast(new Intent(main.getPackageName() + ".PUSH").putExtra("pnd", "42").putExtra("short", "hi"));
		// Without a pnd extra the id is plain "remote".
		main.sendBroadcast(new Intent(main.getPackageName() + ".PUSH").putExtra("short", "hi"));
		ShadowLooper.idleMainLooper();

		List<String> pushes = pushesToTheEngine();
		assertEquals(2, pushes.size());
		assertTrue(pushes.get(0), pushes.get(0).contains("\"id\":\"remote-42\""));
		assertTrue(pushes.get(1), pushes.get(1).contains("\"id\":\"remote\""));
	}

	@Test
	public void reminderWhileTheGameIsPausedStaysInTheTray() throws Exception {
		// Paused before the alarm fires, so the reminder goes to the tray instead of the engine.
		controller.pause();
		LocalReminder.setReminder(main, "Come back!", System.currentTimeMillis() + 1000, null, null, "daily", null);
		fireNextAlarm();

		assertEquals(1, notificationManager.getActiveNotifications().length);
		assertTrue(pushesToTheEngine().isEmpty());
	}

	private void fireNextAlarm() throws Exception {
		AlarmManager alarmManager = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// Sends the pending intent of the next scheduled alarm, then idles the looper so its
		// receiver runs.
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Keeps only push messages and collects the argument text of each one.
	 */
	private static List<String> pushesToTheEngine() {
		List<String> pushes = new ArrayList<>();
		for (GameEngine.Message message : GameEngine.getMessages()) {
			if (message.method.equals("_OnPushNotification")) {
				pushes.add(message.arg);
			}
		}
		return pushes;
	}
}
