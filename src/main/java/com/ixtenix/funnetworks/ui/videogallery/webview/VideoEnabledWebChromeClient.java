package com.ixtenix.funnetworks.ui.videogallery.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a video the page plays full screen over the web view's window, in any orientation, until
 * the page or the back key ends it.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	private final View webView;
	private final Activity activity;
	private View videoView;
	private CustomViewCallback videoViewCallback;

	public VideoEnabledWebChromeClient(View webView, Activity activity) {
		this.webView = webView;
		this.activity = activity;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Only one full-screen video at a time. A second one is refused by hiding it at once.
		if (videoView != null) {
			callback.onCustomViewHidden();
			return;
		}
		videoView = view;
		videoViewCallback = callback;
		((ViewGroup) webView.getRootView()).addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The video may rotate freely. On hide, the activity always returns to portrait, not to
		// its earlier orientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	public void onHideCustomView() {
		if (videoView == null) {
			return;
		}
		((ViewGroup) videoView.getParent()).removeView(videoView);
		// Cleared before the callback, so an onHideCustomView re-entered from it returns at once.
		videoView = null;
		videoViewCallback.onCustomViewHidden();
		videoViewCallback = null;
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Back ends a full-screen video; true when it did.
	 */
	public boolean onBackPressed() {
		if (videoView == null) {
			return false;
		}
		onHideCustomView();
		return true;
	}
}
