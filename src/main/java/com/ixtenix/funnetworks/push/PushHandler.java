/*
 * Turns each push or local message into one notification with a fixed id, while the text of every
 * message since the last clearExpandedNotifications call is kept in "prefs" and shown as inbox
 * lines. register and unregister only flip the "pnp" flag that onMessage checks for push messages;
 * local messages are gated by the grid's DisabledNotifications instead. After posting, the
 * incoming extras are rebroadcast within the app's own package.
 */
package com.ixtenix.funnetworks.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Logger;

/**
 * Shows push messages and local reminders as one notification whose expanded form lists every
 * message since the last clear, and broadcasts each as &lt;package&gt;.PUSH so that a running
 * game can take it instead. "pnp" in "prefs" holds whether the user wants push notifications.
 */
public class PushHandler {

	private static final String TAG = PushHandler.class.getSimpleName();

	private static final String PUSH_ENABLED = "pnp";
	private static final String EXPANDED_LINES = "pushExpandedLines";
	/**
	 * One id for all messages, so each notify replaces the earlier notification instead of
	 * stacking a new one.
	 */
	private static final int NOTIFICATION_ID = 1;

	public static void register(Context context) {
		Logger.debug(TAG, "register");
		getPrefs(context).edit().putBoolean(PUSH_ENABLED, true).apply();
	}

	public static void unregister(Context context) {
		Logger.debug(TAG, "unregister");
		getPrefs(context).edit().putBoolean(PUSH_ENABLED, false).apply();
	}

	public static void clearExpandedNotifications(Context context) {
		getPrefs(context).edit().remove(EXPANDED_LINES).apply();
	}

	public static void onMessage(Context context, Intent intent, boolean local) {
		SharedPreferences prefs = getPrefs(context);
		// Local messages are checked against the grid and push messages against the user's flag,
		// where a missing flag counts as enabled. A blocked message is not added to the stored
		// lines.
		if (local ? DisabledNotifications.isLocalNotificationDisabled(context) : !prefs.getBoolean(PUSH_ENABLED, true)) {
			Logger.info(TAG, "Notification turned off, not showing: %s", intent.getStringExtra("short"));
			return;
		}
		String text = intent.getStringExtra("short");
		String lines = prefs.getString(EXPANDED_LINES, null);
		// Appends with a newline separator: stored "A" plus "B" becomes "A\nB", shown as two inbox
		// lines. The stored text keeps growing until it is cleared.
		lines = lines == null ? text : lines + "\n" + text;
		prefs.edit().putString(EXPANDED_LINES, lines).apply();

		String channelId = intent.getStringExtra("channelID");
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// the "default" channel sounds, the "notification" channel is silent
			nm.createNotificationChannel(new NotificationChannel(channelId, channelId,
					"default".equals(channelId) ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(getDrawable(context, intent.getStringExtra("icon")))
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(text)
				.setGroup(intent.getStringExtra("group"))
				.setContentIntent(openGame(context, 0, null))
				.setAutoCancel(true);
		// A single line gets the big text style with the "long" extra; two or more get an inbox
		// listing each line plus a count. Message text that contains its own newline splits into
		// extra lines here.
		String[] shown = lines.split("\n");
		if (shown.length == 1) {
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getStringExtra("long")));
		} else {
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			for (String line : shown) {
				style.addLine(line);
			}
			builder.setStyle(style).setNumber(shown.length);
		}
		if (intent.getStringExtra("sound") != null) {
			builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
		}
		// Adds up to two action buttons from the extras button1/icon1/action1 and
		// button2/icon2/action2. Request codes 1 and 2 keep their pending intents distinct from
		// the content intent's 0.
		for (int i = 1; i <= 2; i++) {
			String button = intent.getStringExtra("button" + i);
			if (button != null) {
				builder.addAction(getDrawable(context, intent.getStringExtra("icon" + i)), button,
						openGame(context, i, intent.getStringExtra("action" + i)));
			}
		}
		nm.notify(NOTIFICATION_ID, builder.build());

		Intent push = new Intent(context.getPackageName() + ".PUSH");
		push.setPackage(context.getPackageName());
		push.putExtras(intent);
		context.sendBroadcast(push);
	}

	/**
	 * Launch intent for this app, carrying the button's action extra when one is given.
	 * FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
	 * code.
	 */
	private static PendingIntent openGame(Context context, int requestCode, String action) {
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (action != null) {
			open.putExtra("action", action);
		}
		return PendingIntent.getActivity(context, requestCode, open, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static int getDrawable(Context context, String name) {
		// A missing or unknown name resolves to 0, which falls back to the default push icon.
		int id = name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id != 0 ? id : R.drawable.push_notification_icon;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}
}
