package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.task.TaskFeedback;

/**
 * Stand-in for the Bee7 SDK's advertiser interface (rewarded play sessions of an advertised app).
 */
public interface Advertiser {

    void setContext(Context context);

    void setApiKey(String apiKey);

    void setTestVendorId(String testVendorId);

    void setOnEnableChangeListener(OnEnableChangeListener listener);

    void start(TaskFeedback<Boolean> feedback);

    void stop();

    void pause();

    void resume();

    boolean isEnabled();

    void startOrResumeRewardedSession();

    void pauseRewardedSession();

    void endRewardedSession(int slot);

    void clearReward();

    Reward getAccumulatedReward();

    Reward getVirtualReward(int slot);

    Reward claimReward(TaskFeedback<Reward> feedback) throws ClaimRewardException;
}
