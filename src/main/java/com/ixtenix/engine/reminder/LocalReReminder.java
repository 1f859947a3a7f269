package com.ixtenix.engine.reminder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.util.Logger;

import java.net.URISyntaxException;

/**
 * Keeps the last reminder shown; unless the reminders are cleared first, it is shown once more at
 * the next screen unlock (after a reboot the tray has lost it).
 */
public class LocalReReminder {

	private static final String TAG = LocalReReminder.class.getSimpleName();

	private static final String RE_REMINDER = "reReminder";

	/**
	 * Only the latest reminder is kept; each new message overwrites the one before. The intent is
	 * stored as its URI form, which parseUri below reads back.
	 */
	public static void onMessage(Context context, Intent intent) {
		getPrefs(context).edit().putString(RE_REMINDER, intent.toUri(0)).apply();
	}

	public static void clearReminders(Context context) {
		getPrefs(context).edit().remove(RE_REMINDER).apply();
	}

	public static void onScreenUnlock(Context context) {
		String reminder = getPrefs(context).getString(RE_REMINDER, null);
		if (reminder == null) {
			return;
		}
		// Cleared before it is handed on, so a reminder is replayed at most once, even when the
		// stored text cannot be parsed.
		clearReminders(context);
		try {
			PushHandler.onMessage(context, Intent.parseUri(reminder, 0), true);
		} catch (URISyntaxException e) {
			Logger.warning(TAG, "Unable to read the re-reminder", e);
		}
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}
}
