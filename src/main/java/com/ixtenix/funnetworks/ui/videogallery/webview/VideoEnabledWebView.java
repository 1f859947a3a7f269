package com.ixtenix.funnetworks.ui.videogallery.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The gallery's web view; its VideoEnabledWebChromeClient shows the page's videos full screen.
 */
public class VideoEnabledWebView extends WebView {

	/**
	 * The layout inflater uses this two-argument constructor.
	 */
	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
