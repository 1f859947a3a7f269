/*
 * Picks a video gallery implementation for a URL and opens it, falling back to a URL stored in
 * shared preferences when the given one is missing or rejected. Each openVideoGallery overload
 * ends in the three-argument form, which posts its work to a handler. Inside that work, a
 * candidate URL is tested by building an implementation and asking canOpenUrl. The chosen URL is
 * then handed to a fresh implementation.
 */
package com.ixtenix.funnetworks.ui.videogallery;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.HandlerFactory;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.EventBus;

public class VideoGallery {

    private static final String TAG = "VideoGallery";

    private Activity mActivity;
    private BigQueryTracker mBigQueryTracker;
    private EventBus mEventBus;

    public VideoGallery(Activity activity, BigQueryTracker bigQueryTracker, EventBus eventBus) {
        mActivity = activity;
        mBigQueryTracker = bigQueryTracker;
        mEventBus = eventBus;
    }

    public void openVideoGallery(VideoGalleryCallback callback) {
        openVideoGallery(null, null, callback);
    }

    public void openVideoGallery(String showUrl, VideoGalleryCallback callback) {
        openVideoGallery(showUrl, null, callback);
    }

    public void openVideoGallery(final String showUrl, final String room, final VideoGalleryCallback callback) {
        
    	HandlerFactory.createHandler(VideoGallery.class).post(new Runnable() {
    		@Override
    		public void run() {
    			String oUrl;
    			// This falls back when the URL is null, empty, or no implementation accepts it.
    			// For example, an empty showUrl ends up using whatever getVideoGalleryRedirectUrl
    			// returns. The acceptance check can be an HTTP request (see
    			// VideoGalleryWebView.canOpenUrl), and it runs inside the posted Runnable.
    			if(showUrl == null || showUrl.equals("") || getVideoGalleryImplementation(showUrl) == null) {
                    oUrl = getVideoGalleryRedirectUrl(mActivity.getBaseContext());
                } else {
                    oUrl = showUrl;
                }


                // oUrl is null when nothing is stored; the lookup then returns null and the open
                // is only logged.
                VideoGalleryBase videoGalleryImplementation = getVideoGalleryImplementation(oUrl);
    			if (videoGalleryImplementation != null) {
                    videoGalleryImplementation.openVideoGallery(oUrl, room, callback);
                } else {
                    Logger.debug(TAG, "Canceling open video gallery. Trying to open invalid url");
                }
    		}
    	});
    	
    }
    
	/**
	 * Each call constructs a new instance, and construction registers that instance for activity
	 * events, before canOpenUrl decides whether it is returned.
	 */
	private VideoGalleryBase getVideoGalleryImplementation(String showUrl) {
        if (showUrl == null || showUrl.equals("")) {
            return null;
        }

		VideoGalleryBase videoGalleryImplementation;

        if (showUrl.contains("o7internal")) {
            videoGalleryImplementation = new VideoGalleryWebView(mActivity, mBigQueryTracker, mEventBus);
        } else {
	        videoGalleryImplementation = new VideoGalleryYoutube(mActivity, mBigQueryTracker, mEventBus);
        }

        if (videoGalleryImplementation.canOpenUrl(showUrl)) {
	        return videoGalleryImplementation;
        }

        return null;
	}

	/**
	 * Resolution order: without a "vGRUCS" entry, or before the age gate is passed, this returns
	 * the "videoGalleryRedirectUrl" entry, which may be null. Otherwise it returns the "vGRUCS"
	 * entry.
	 */
	private static String getVideoGalleryRedirectUrl(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		String authenticatedRedirectUrl = sharedPreferences.getString("videoGalleryRedirectUrl", null);
		String redirectUrlTmpCtrlSum = sharedPreferences.getString("vGRUCS", null);
		if(redirectUrlTmpCtrlSum == null) {
			return authenticatedRedirectUrl;
		}

		// the "vGRUCS" url is used only once the age gate has been passed
		if(!AgeGateInfo.getStoredAgeGatePassed(context)) {
			return authenticatedRedirectUrl;
		}

		return redirectUrlTmpCtrlSum;
	}

	/**
	 * True when the same resolution as getVideoGalleryRedirectUrl yields a non-null URL.
	 */
	public static boolean isVideoGalleryUrlAvailable(Context context) {
		return (getVideoGalleryRedirectUrl(context) != null);
	}
}
