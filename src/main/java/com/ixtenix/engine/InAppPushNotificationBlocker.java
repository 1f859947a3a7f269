/*
 * Keeps push and reminder notifications out of the tray while the engine's main activity is in the
 * foreground and passes their data to the engine instead. The constructor subscribes the receiver
 * to the activity's resume, pause and destroy events. Resume registers it for the app's push
 * broadcast actions, pause unregisters it, and destroy drops the engine reference. Each broadcast
 * it receives while the engine is not paused clears shown notifications and pending reminders,
 * then hands the intent extras to EngineHelper.onPushNotification as a JSON object.
 */
package com.ixtenix.engine;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.ixtenix.engine.reminder.LocalReReminder;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class InAppPushNotificationBlocker extends BroadcastReceiver implements EventListener
{
	private static final String TAG = InAppPushNotificationBlocker.class.getName();

	private EngineHelper main;
	/**
	 * When true, resume also registers for the rewarded push action; the one-argument constructor
	 * leaves it false.
	 */
	private boolean blockRewarded = false;

	public InAppPushNotificationBlocker(EngineHelper main)
	{
		this(main, false);
	}

	public InAppPushNotificationBlocker(EngineHelper main, boolean blockRewarded)
	{
		this.main = main;
		this.blockRewarded = blockRewarded;

		EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, this);
		EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE, this);
		EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);

		Logger.debug(TAG, ": constructor");
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.debug(TAG, "onReceive(): isPaused: %s", main.isPaused() );

		// While the engine is paused the broadcast is ignored entirely, so its notifications stay
		// in the tray.
		if ( main.isPaused() )
		{
			return;
		}

		NotificationManager nm = (NotificationManager) main.getSystemService( Context.NOTIFICATION_SERVICE );
		// Any failure from cancelAll is swallowed so that expanded notifications and reminders are
		// still cleared.
		try {
			nm.cancelAll();
		} catch (Exception e){}

		PushHandler.clearExpandedNotifications(context);
		LocalReReminder.clearReminders(context);

		Bundle extras = intent.getExtras();
		if ( extras == null )
		{
			return;
		}

		JsonObject data = new JsonObject();
		// Every non-null extra is copied in its toString() form, so numbers and booleans arrive as
		// JSON strings; keys with null values are dropped.
		for ( String key: extras.keySet() )
		{
			Object value = extras.get( key );
			if ( value != null )
			{
				data.addProperty( key, value.toString() );
			}
		}

		// Reminders use their altId, and remote pushes use "remote-" plus pnd; for example, pnd
		// "42" gives "remote-42", and no pnd gives plain "remote". The id is added after the loop,
		// so it replaces any extra named id.
		String id = extras.containsKey( "reminder" ) ? extras.getString( "altId" ) : (extras.containsKey( "pnd" ) ? "remote-" + extras.getString( "pnd" ) : "remote");
		data.addProperty( "id", id );

		main.onPushNotification(data);
	}

	@Override
	public void onEvent(int event, Object object) {
		switch (event) {
		case CommonEvents.MAIN_ACTIVITY_ON_RESUME:
			Logger.debug(TAG, ": MAIN_ACTIVITY_ON_RESUME" );
			IntentFilter filter = new IntentFilter();
			filter.addAction(main.getPackageName()+".PUSH");
			if (blockRewarded) {
				filter.addAction(main.getPackageName()+".REWARDEDPUSH");
			}
			// From Android 13 the RECEIVER_NOT_EXPORTED flag stops other apps from sending these
			// actions to the receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				main.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				main.registerReceiver(this, filter);
			}
			break;
		case CommonEvents.MAIN_ACTIVITY_ON_PAUSE:
			Logger.debug(TAG, ": MAIN_ACTIVITY_ON_PAUSE" );
			// Unregistering a receiver that is not registered throws; the exception is caught and
			// printed so pause handling always completes.
			try {
				main.unregisterReceiver(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case CommonEvents.MAIN_ACTIVITY_ON_DESTROY:
			Logger.debug(TAG, ": MAIN_ACTIVITY_ON_DESTROY" );
			main = null;
			break;
		default:
			// Only resume, pause and destroy are subscribed in the constructor, so any other id throws.
			throw new IllegalStateException("Unhandeled event in InAppPushNotificationBlocker: " + event );
		}
	}
}
