/*
 * Common base for gallery implementations: holds the activity and tracker, listens for two
 * main-activity events, and records analytics. Subclasses decide which URLs they accept through
 * canOpenUrl. They override the three-argument openVideoGallery and call super, so a
 * "gallery-enter" event is recorded first. sendEvent builds one "video-gallery" event per call,
 * adds it to the tracker and requests an immediate send.
 */
package com.ixtenix.funnetworks.ui.videogallery;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

abstract class VideoGalleryBase implements EventListener {

	private static final String TAG = "VideoGalleryBase";

	Activity mActivity;
	private BigQueryTracker mBigQueryTracker;
	
	VideoGalleryBase(@NonNull Activity activity, @NonNull BigQueryTracker bigQueryTracker, @NonNull final EventBus eventBus) {
		this.mActivity = activity;
		this.mBigQueryTracker = bigQueryTracker;
		// Registration is posted to the main thread, so the listener is active only once that
		// thread runs this Runnable.
		Util.postOnMainThread(new Runnable() {
			@Override
			public void run() {
				eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, VideoGalleryBase.this);
				eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME, VideoGalleryBase.this);
			}
		});
	}
	
	abstract boolean canOpenUrl(String url);
	
	final void openVideoGallery(String showUrl, VideoGalleryCallback callback) {
		openVideoGallery(showUrl, null, callback);
	}
	
	void openVideoGallery(String url, String room, VideoGalleryCallback callback) {
		sendEvent("gallery-enter", url, room);
	}
	
	final void sendEvent(String type) {
		sendEvent(type, null, null);
	}

	/**
	 * url and room are used only for "gallery-enter": room goes into P1 when non-null, and url
	 * goes into P2. Every event carries the elapsed time from GridManager.getGts.
	 */
	final void sendEvent(String type, String url, String room) {
		if (mBigQueryTracker != null) {
			BigQueryEvent.Builder builder = BigQueryEvent.Builder.createBuilder("video-gallery", type);
			builder.setElapsedTime(GridManager.getGts(mActivity.getBaseContext()));
			if (type.equals("gallery-enter")) {
				if (room != null) {
					builder.setP1(room);
				}
				builder.setP2(url);
			}
			
			mBigQueryTracker.addEvent(builder.build(mActivity.getBaseContext()), false);
			// The event is added before the send attempt, and a failed send only logs a warning.
			if (!mBigQueryTracker.sendEventsToBackend(false, true)) {
				Logger.warning(TAG, "Unable to send event '%s'. Check logs with TAG: 'BigQueryTracker' for details", type);
			}
		} else {
			Logger.warning(TAG, "BigQueryTracker is null. Unable to send event 'ad-summary'");
		}
	}
}
