/*
 * Web-based gallery shown in a full-screen dialog. canOpenUrl accepts a URL only when an HTTP
 * request to it returns 200. Opening records "gallery-enter", strips the "o7internal" marker and
 * fires the start callback. It then builds and shows the dialog on the main thread. Closing the
 * dialog records "gallery-exit" and fires the finish callback.
 */
package com.ixtenix.funnetworks.ui.videogallery;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.ui.videogallery.webview.VideoGalleryDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

import java.net.HttpURLConnection;

public class VideoGalleryWebView extends VideoGalleryBase {

    private static final String TAG = "VideoGalleryWebView";

    private VideoGalleryDialog videoGalleryDialog;
	/**
	 * Set once the dialog is shown and cleared when "gallery-exit" is sent, so the exit event goes
	 * out once per showing.
	 */
	private boolean shownDialog = false;

    VideoGalleryWebView(Activity activity, BigQueryTracker bigQueryTracker, EventBus eventBus) {
        super(activity, bigQueryTracker, eventBus);
    }
    @Override
    public void onEvent(int event, Object argument) {
			switch (event) {
				case CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME:
					break;
				case CommonEvents.MAIN_ACTIVITY_ON_RESUME:
					Logger.debug(TAG, "Received event MAIN_ACTIVITY_ON_RESUME");
					// Covers a dialog that still exists but is no longer showing when the activity
					// resumes. It reports the exit if the dismiss listener has not already done
					// so, then drops the reference.
					if (videoGalleryDialog != null && !videoGalleryDialog.isShowing()) {
						if (shownDialog) {
							Logger.debug(TAG, "Sending '%s' event from onEvent()", "gallery-exit");
							sendEvent("gallery-exit");
							shownDialog = false;
						}
						if (videoGalleryDialog != null) videoGalleryDialog.dismiss();
						videoGalleryDialog = null;
					}
					break;
				// Only the two events registered in the base constructor are expected; any other
				// value throws.
				default:
					throw new IllegalStateException("Unhandled event in VideoGalleryWebView: " + event);
			}
    }
    
    @Override
    boolean canOpenUrl(String showUrl) {
        // Stays -1 if the request or status read throws, so any exception makes this return false.
        // A 404 also returns false; only 200 returns true.
        int responseCode = -1;
        try {
        	MyHttpResponse myHttpResponse = RESTClient.getResponse(showUrl);
        	responseCode = myHttpResponse.getResponseCode();
        	myHttpResponse.closeConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return (responseCode == HttpURLConnection.HTTP_OK);
    }

    @Override
    void openVideoGallery(String showUrl, String room, final VideoGalleryCallback callback) {
        super.openVideoGallery(showUrl, room, callback);

        if(showUrl == null)  {
            Logger.debug(TAG, "Called openVideoGalleryViewWithUrl with null url");
            return;
        }
        
        // Removes every occurrence of the marker, wherever it appears in the URL.
        final String url = showUrl.replace("o7internal","");
        
        if (callback != null) {
        	// The start callback runs on the current thread, before the dialog is created on the
        	// main thread.
        	callback.onVideoGalleryStart();
        }

        Util.postOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				videoGalleryDialog = new VideoGalleryDialog(mActivity);
				// The dismiss listener is the usual exit path, covering the close button and back
				// navigation, which both end in dismiss().
				videoGalleryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Logger.debug(TAG, "Dialog dismissing");
						sendEvent("gallery-exit");
						shownDialog = false;
						if (callback != null) {
							callback.onVideoGalleryFinish();
						}
					}
				});
				videoGalleryDialog.loadUrl(url);
				videoGalleryDialog.show();
				shownDialog = true;
			}
		});
    }    
}
