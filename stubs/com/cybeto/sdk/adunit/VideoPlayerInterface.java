package com.cybeto.sdk.adunit;

/**
 * Stand-in for the Bee7 SDK's video player interface.
 */
public interface VideoPlayerInterface {

    void onResume();

    void onPause();

    void onDestroy();

    void stopVideo();

    void replayVideo();

    boolean toggleSound(boolean soundOn);

    boolean isFinishedPlaying();

    int getProgress();
}
