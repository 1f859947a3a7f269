package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK's Graph request. The Graph service cannot be reached from here: a
 * request answers on the main thread with an error.
 */
public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private static final int INVALID_ERROR_CODE = -1;

	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;

	/**
	 * Parameters and method are ignored here, unlike the SDK.
	 */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public void executeAsync() {
		final String message = accessToken == null
				? "No access token for " + graphPath
				: "Graph service not available for " + graphPath;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(new GraphResponse(null, new FacebookRequestError(INVALID_ERROR_CODE, message)));
				}
			}
		});
	}
}
