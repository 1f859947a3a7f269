/*
 * Bridges engine script calls to an advertiser object. Each @EngineCallback method hands its work
 * to EngineHelper.runOnUiThreadCustom, and most of them return early when the advertiser reports
 * that it is disabled. Results go back to the engine as messages carrying a reward's JSON, or an
 * empty string when there is none. Activity lifecycle events from EventBus pause, resume or stop
 * the advertiser. start configures it with the activity, the API key and this object as its enable
 * listener.
 */
package com.ixtenix.engine.bee7;

import android.app.Activity;

import com.cybeto.sdk.advertiser.Advertiser;
import com.cybeto.sdk.advertiser.DefaultAdvertiser;
import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.ixtenix.engine.EngineCallback;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class Bee7Advertiser implements EventListener, OnEnableChangeListener {

    private static final String TAG = Bee7Advertiser.class.getName();

    private static final String NATIVE_INTERFACE = "Bee7Advertiser";

    private final Activity activity;
    private final String apiKey;
    private Advertiser advertiser;

    public Bee7Advertiser(Activity activity, String apiKey) {
        this.activity = activity;
        this.apiKey = apiKey;
        // A default advertiser is created here but is configured only in startAdvertiser.
        advertiser = new DefaultAdvertiser();

        // application resume (-1), pause (-2) and destroy (-6) events
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, this);
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE, this);
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
    }

    @Override
    public void onEvent(int eventType, Object data) {
        // Any other event type throws, so only the three registered events may be delivered here.
        switch (eventType) {
            case CommonEvents.MAIN_ACTIVITY_ON_DESTROY: {
                advertiser.stop();
                break;
            }
            case CommonEvents.MAIN_ACTIVITY_ON_PAUSE: {
                advertiser.pause();
                break;
            }
            case CommonEvents.MAIN_ACTIVITY_ON_RESUME: {
                advertiser.resume();
                break;
            }
            default: {
                throw new IllegalStateException("Unhandeled action: "+eventType);
            }
        }
    }

    private void startAdvertiser(String scriptCallback, boolean allowNotifications) {
        Logger.verbose(TAG, "startAdvertiser(%s)", scriptCallback);
        advertiser.setContext(activity);
        advertiser.setApiKey(apiKey);
        // Development configurations use a fixed test vendor id.
        if (DebugUtils.isDevelConfigurationEnabled()){
            advertiser.setTestVendorId("examplevendor");
        }
        advertiser.setOnEnableChangeListener(this);
        advertiser.start(null);
    }

    @EngineCallback
    public void start() {
        // With no API key, the advertiser is never configured or started.
        if (apiKey == null) {
            Logger.debug(TAG, "API key == null");
            return;
        }
        // The null-key check runs on the calling thread, and the setup itself is deferred through
        // runOnUiThreadCustom.
        EngineHelper.runOnUiThreadCustom(() -> {
            startAdvertiser("", false);
        });
    }

    @EngineCallback
    public void startOrResumeRewardedSession() {
        EngineHelper.runOnUiThreadCustom(() -> {
            // Starting or resuming a session is skipped silently while the advertiser is disabled.
            if (!advertiser.isEnabled()) {
                return;
            }
            try {
                advertiser.startOrResumeRewardedSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @EngineCallback
    public void pauseRewardedSession() {
        EngineHelper.runOnUiThreadCustom(() -> {
            advertiser.pauseRewardedSession();
        });
    }

    @EngineCallback
    public void endRewardedSession(int slot) {
        EngineHelper.runOnUiThreadCustom(() -> {

            if (!advertiser.isEnabled()) {
                return;
            }
            try {
                advertiser.endRewardedSession(slot);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @EngineCallback
    public void clearReward() {
        EngineHelper.runOnUiThreadCustom(() -> {
            if (!advertiser.isEnabled()) {
                return;
            }
            advertiser.clearReward();
        });
    }

    @EngineCallback
    public void startGettingAccumulatedReward() {
        EngineHelper.runOnUiThreadCustom(() -> {
            if (!advertiser.isEnabled()) {
                // A disabled advertiser still answers, with an empty payload, so the engine's
                // callback always fires.
                onAccumulatedRewardGet(null);
                return;
            }
            onAccumulatedRewardGet(advertiser.getAccumulatedReward());
        });
    }

    private void onAccumulatedRewardGet(Reward result) {
        String callback = "_OnAccumulatedRewardGet";
        // Sends to the same receiver name as NATIVE_INTERFACE, with the reward serialized as JSON,
        // or an empty string for null.
        EngineHelper.sendMessage("Bee7Advertiser", callback, (null == result) ? "" : result.toJson().toString());
    }

    @EngineCallback
    public void startGettingVirtualReward(int slot) {
        EngineHelper.runOnUiThreadCustom(() -> {

            if (!advertiser.isEnabled()) {
                onVirtualRewardGet(null);
                return;
            }
            // slot selects which virtual reward is read.
            onVirtualRewardGet(advertiser.getVirtualReward(slot));
        });
    }

    private void onVirtualRewardGet(Reward result) {
        String callback = "_OnVirtualRewardGet";
        EngineHelper.sendMessage(NATIVE_INTERFACE, callback, (null == result) ? "" : result.toJson().toString());
    }

    @EngineCallback
    public void claimReward() {
        EngineHelper.runOnUiThreadCustom(() -> {

            if (!advertiser.isEnabled()) {
                return;
            }
            try {
                advertiser.claimReward(null);
            } catch (ClaimRewardException e) {
                Logger.error(TAG, "Error claiming reward", e);
            }
        });
    }

    @Override
    public void onEnableChange(boolean enabled) {
        String callback = "_OnEnableChange";
        // On enable, the payload is the virtual reward for slot 1; on disable, it is an empty
        // string.
        EngineHelper.sendMessage(NATIVE_INTERFACE, callback, enabled ? advertiser.getVirtualReward(1).toJson()
                .toString() : "");
    }
}
