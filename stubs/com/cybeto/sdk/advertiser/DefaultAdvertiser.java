package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;

/**
 * Stand-in for the Bee7 SDK's advertiser. Whether it is enabled, and every reward, would come from
 * Bee7's servers, which cannot be had: it starts and stays disabled, holds no reward and refuses
 * claims.
 */
public class DefaultAdvertiser implements Advertiser {

    private static final String TAG = "DefaultAdvertiser";

    private Context context;
    private String apiKey;
    private String testVendorId;
    private OnEnableChangeListener onEnableChangeListener;
    private boolean started;
    private boolean paused;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void setTestVendorId(String testVendorId) {
        this.testVendorId = testVendorId;
    }

    @Override
    public void setOnEnableChangeListener(OnEnableChangeListener listener) {
        this.onEnableChangeListener = listener;
    }

    @Override
    public void start(TaskFeedback<Boolean> feedback) {
        started = true;
        Logger.debug(TAG, "Started for {0} (test vendor {1}): no Bee7 server, stays disabled", apiKey, testVendorId);
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void startOrResumeRewardedSession() {
        throw new IllegalStateException("Advertiser is disabled");
    }

    @Override
    public void pauseRewardedSession() {
    }

    @Override
    public void endRewardedSession(int slot) {
        throw new IllegalStateException("Advertiser is disabled");
    }

    @Override
    public void clearReward() {
    }

    @Override
    public Reward getAccumulatedReward() {
        return null;
    }

    @Override
    public Reward getVirtualReward(int slot) {
        return null;
    }

    @Override
    public Reward claimReward(TaskFeedback<Reward> feedback) throws ClaimRewardException {
        throw new ClaimRewardException("No reward to claim");
    }
}
