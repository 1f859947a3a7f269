package com.ixtenix.funnetworks.ui.videogallery.webview;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.funnetworks.util.ActionUtils;

/**
 * Keeps the gallery's http(s) pages in the web view; "o7urlhttp://" links (plain http marked to
 * open outside) and other schemes go to ActionUtils.
 */
public class O7WebViewClient extends WebViewClient {

	private final Activity activity;

	public O7WebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// http and https stay in the web view, because returning false lets it load them.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return false;
		}
		if (url.startsWith("o7urlhttp://")) {
			url = url.replace("o7urlhttp://", "http://");
		}
		ActionUtils.openByUri(activity, Uri.parse(url));
		return true;
	}
}
