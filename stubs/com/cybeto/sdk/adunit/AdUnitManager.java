package com.cybeto.sdk.adunit;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.concurrent.Callable;

/**
 * Stand-in for the Bee7 SDK's video ad unit manager. Offers, their settings and the reports all
 * live on Bee7's servers, which cannot be had: it has no offer and no settings, logs what the
 * video unit reports, and ends each click redirect at once.
 */
public class AdUnitManager implements Bee7VideoUnitActivity.Bee7VideoUnitInterface {

    private static final String TAG = "AdUnitManager";

    private static final AdUnitManager instance = new AdUnitManager();

    public static AdUnitManager getInstance() {
        return instance;
    }

    public AppOffer getCurrentAppOffer(String adUnitId) {
        return null;
    }

    public GameWallConfiguration.VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        return null;
    }

    public PublisherConfiguration.VideoAdUnitConfig getVideoAdUnitConfig(String adUnitId) {
        return null;
    }

    @Override
    public void onResume(String adUnitId) {
        Logger.debug(TAG, "onResume {0}", adUnitId);
    }

    @Override
    public void onPause(int videoPosition, String adUnitId, AppOfferWithResult offer) {
        Logger.debug(TAG, "onPause {0} at {1}", adUnitId, videoPosition);
    }

    @Override
    public void onDestroy(String adUnitId) {
        Logger.debug(TAG, "onDestroy {0}", adUnitId);
    }

    @Override
    public void onVideoStart(String adUnitId, AppOfferWithResult offer) {
        Logger.debug(TAG, "onVideoStart {0}", adUnitId);
    }

    @Override
    public void onVideoEnd(int videoPosition, boolean userWatchedFullVideo, String adUnitId, AppOfferWithResult offer) {
        Logger.debug(TAG, "onVideoEnd {0} at {1}, full {2}", adUnitId, videoPosition, userWatchedFullVideo);
    }

    @Override
    public void onVideoReplay(String adUnitId, AppOfferWithResult offer) {
        Logger.debug(TAG, "onVideoReplay {0}", adUnitId);
    }

    @Override
    public void onVideoMute(boolean mute, String adUnitId, AppOfferWithResult offer) {
        Logger.debug(TAG, "onVideoMute {0} {1}", adUnitId, mute);
    }

    @Override
    public void onVideoScreenClick(String adUnitId, AppOfferWithResult offer, Callable<Void> callable) {
        endRedirect(callable);
    }

    @Override
    public void onEndScreenClick(String adUnitId, AppOfferWithResult offer, Callable<Void> callable) {
        endRedirect(callable);
    }

    @Override
    public void onClose(String adUnitId, AppOfferWithResult offer, int videoPosition) {
        Logger.debug(TAG, "onClose {0} at {1}", adUnitId, videoPosition);
    }

    @Override
    public void onError(String error, boolean hlsChoosenNotFound, String adUnitId, AppOfferWithResult offer, int videoPosition) {
        Logger.debug(TAG, "onError {0}: {1}", adUnitId, error);
    }

    @Override
    public void onVideoClickEnabled(String adUnitId, AppOfferWithResult offer, int position) {
        Logger.debug(TAG, "onVideoClickEnabled {0}", adUnitId);
    }

    private void endRedirect(Callable<Void> callable) {
        try {
            callable.call();
        } catch (Exception e) {
            Logger.debug(TAG, e, "Redirect end failed");
        }
    }
}
