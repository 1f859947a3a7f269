package com.cybeto.sdk.adunit.exoplayer;

import android.content.Context;

import com.cybeto.sdk.adunit.VideoCallbackListener;
import com.cybeto.sdk.adunit.VideoPlayerInterface;
import com.cybeto.sdk.publisher.GameWallConfiguration;

/**
 * Stand-in for the Bee7 SDK's ExoPlayer-based video player. The ad video streams from Bee7's
 * servers, which cannot be had: playing reports an error, and nothing is ever played.
 */
public class ExoVideoPlayer implements VideoPlayerInterface {

    public interface GameWallCallback {
        void refreshGameWall();
    }

    private final String videoUrl;
    private final VideoCallbackListener callbackListener;
    private boolean soundOn;

    public ExoVideoPlayer(Context context, String videoUrl, int startPosition, boolean mute, boolean autoPlay,
                          boolean loop, VideoCallbackListener callbackListener,
                          GameWallConfiguration.VideoPrequalGlobalConfig prequalConfig, GameWallCallback gameWallCallback) {
        this.videoUrl = videoUrl;
        this.callbackListener = callbackListener;
        this.soundOn = !mute;
    }

    @Override
    public void onResume() {
        callbackListener.onError("Video unavailable: " + videoUrl, false);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void stopVideo() {
    }

    @Override
    public void replayVideo() {
        onResume();
    }

    @Override
    public boolean toggleSound(boolean soundOn) {
        this.soundOn = soundOn;
        return !soundOn;
    }

    @Override
    public boolean isFinishedPlaying() {
        return false;
    }

    @Override
    public int getProgress() {
        return 0;
    }
}
