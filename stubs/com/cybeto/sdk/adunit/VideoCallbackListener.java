package com.cybeto.sdk.adunit;

import android.view.TextureView;
import android.view.ViewGroup;

/**
 * Stand-in for the Bee7 SDK's video player callbacks.
 */
public interface VideoCallbackListener {

    ViewGroup onSurfaceView(TextureView textureView);

    void onError(String msg, boolean hlsChoosenNotFound);

    void onVideoEnd(int videoPosition, boolean userWatchedFullVideo);

    void onVideoStart();

    void onBuffer(boolean start);

    void onProgress(long currentPosition, long duration);

    void onTimeToEndUpdate(long timeToEnd);
}
