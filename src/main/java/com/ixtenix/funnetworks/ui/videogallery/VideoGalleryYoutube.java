/*
 * Opens the gallery URL as an ACTION_VIEW intent and treats the next resume of the main activity
 * as the user coming back. That resume sends "gallery-exit" and calls onVideoGalleryFinish on the
 * stored callback. The opened flag links the two steps: it is set just before the activity starts
 * and cleared on that resume.
 */
package com.ixtenix.funnetworks.ui.videogallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

/**
 * Gallery opened outside the app: the video URL goes to the YouTube app or a browser through an
 * intent; the gallery ends when the game resumes.
 */
public class VideoGalleryYoutube extends VideoGalleryBase {

	private static final String TAG = "VideoGalleryYoutube";

	private VideoGalleryCallback callback;
	private boolean opened = false;

	VideoGalleryYoutube(Activity activity, BigQueryTracker bigQueryTracker, EventBus eventBus) {
		super(activity, bigQueryTracker, eventBus);
	}

	@Override
	public void onEvent(int event, Object argument) {
		switch (event) {
			case CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME:
				break;
			case CommonEvents.MAIN_ACTIVITY_ON_RESUME:
				if (opened) {
					Logger.debug(TAG, "Back from the video, sending '%s'", "gallery-exit");
					opened = false;
					sendEvent("gallery-exit");
					if (callback != null) {
						callback.onVideoGalleryFinish();
					}
				}
				break;
			default:
				// Any event other than the two above throws, so any new event routed here needs
				// its own case.
				throw new IllegalStateException("Unhandled event in VideoGalleryYoutube: " + event);
		}
	}

	@Override
	boolean canOpenUrl(String url) {
		// True when some installed app can handle the view intent for this URL.
		return getIntent(url).resolveActivity(mActivity.getPackageManager()) != null;
	}

	@Override
	void openVideoGallery(String url, String room, final VideoGalleryCallback callback) {
		super.openVideoGallery(url, room, callback);
		this.callback = callback;
		if (callback != null) {
			callback.onVideoGalleryStart();
		}
		final Intent intent = getIntent(url);
		Util.postOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Set on the main thread right before leaving, so a resume that comes earlier sees
				// false and does not count as a return.
				opened = true;
				mActivity.startActivity(intent);
			}
		});
	}

	private static Intent getIntent(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}
}
