/*
 * Connects a rewarded-video ad SDK to the FullpageAdapter lifecycle. setup builds one ViewEntity
 * from the grid parameters. fetch caches a video and sends the SDK callbacks to the base class's
 * load, click and close hooks. show plays the cached video. setup must run before fetch or show,
 * because both reuse the entity it creates. The shouldReward flag is cleared on each show, set
 * during playback, and reported when the ad closes.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.content.Context;

import com.duoku.alone.ssp.DuoKuAdSDK;
import com.duoku.alone.ssp.entity.ViewEntity;
import com.duoku.alone.ssp.listener.CallBackListener;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

@SuppressWarnings("squid:S110")
public class DuokuRewardAdapter extends FullpageAdapter<DuokuRewardAdapter.GridParams> implements EventListener{

    private final String TAG = "LIBADS_" + DuokuRewardAdapter.class.getName();
    private ViewEntity viewEntity;
    /**
     * Cleared in show, set by onComplete or by a non-close click, and passed to onAdClosed, so it
     * only reflects the current playback.
     */
    private boolean shouldReward;
    private EventBus eventBus;
    private Context context;

    public DuokuRewardAdapter(Context context, String placementId, O7AdType adType) {
        super(context, placementId, adType);
        this.context = context;
        eventBus = EventBus.getInstance();
        // Listens for MAIN_ACTIVITY_ON_DESTROY so the SDK's video resources are released in onEvent.
        eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
        Log.d(TAG, "construct Duoku reward video adapter");
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        DuokuInit.initDuoku(activity);

        // fetch and show both pass this one entity to the SDK, so calling either before setup
        // hands it no configured entity.
        viewEntity = new ViewEntity();
        // 4 = rewarded video
        viewEntity.setType(4);
        viewEntity.setDirection(DuokuInit.getDirection(activity));
        // getMediaId yields 0 when rewardedId is not a number, so the seat id is then 0 rather
        // than the setup failing.
        viewEntity.setSeatId(getMediaId());
        Log.d(TAG, "Setup Reward video AD adapter, media id: " + getMediaId());
    }

    @Override
    public void fetch(Activity activity) {
        Log.d(TAG, "Start fetch Duoku Reward video AD");
        // The anonymous listener is the only link from the SDK back to this adapter; each fetch
        // registers a new one along with the cache request.
        DuoKuAdSDK.getInstance().cacheVideo(activity, viewEntity, new CallBackListener() {
            @Override
            public void onReady() {
                adLoadSuccess();
            }

            @Override
            public void onComplete() {
                // Completion only records the reward; the base class learns of it later, when a
                // type-1 click closes the ad.
                shouldReward = true;
                Log.i(TAG, "Duoku Reward video AD watch complete, should reward this user: " + shouldReward);
            }

            @Override
            public void onClick(int type) {
                // The SDK reports closing as click type 1, which ends the ad with the current
                // reward flag. Every other type is treated as a real click and also marks the user
                // for a reward. For example, type 2 sets shouldReward before onAdClicked, so a
                // later close reports rewarded true.
                if (type == 1) {
                    adClose();
                } else {
                    shouldReward = true;
                    adClick();
                }
            }

            @Override
            public void onFailMsg(String msg) {
                adLoadFailed(msg);
            }
        });
    }

    @Override
    public void show(Activity activity) {
        Log.d(TAG, "Let's show Reward video AD if prepared");
        // Reset before playback so a reward earned on an earlier showing doesn't carry over to
        // this one.
        shouldReward = false;
        DuoKuAdSDK.getInstance().showVideoImmediate(activity, viewEntity);

        // Success is reported as soon as playback is requested, without waiting for any SDK
        // callback.
        super.onAdShowSuccess();
    }

    @Override
    public String getPlacementId() {
        // The placement id comes from the grid's appId, not from the placementId given to the
        // constructor.
        return getGridParams().appId;
    }

    public int getMediaId() {
        try {
            // Example: rewardedId "1234" gives 1234, while "abc" or null throws
            // NumberFormatException and gives 0.
            return Integer.valueOf(getGridParams().rewardedId);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Duoku Reward video ID is not right, Check backend, throw a Exception: " + e);
            return 0;
        }
    }

    @Override
    protected DuokuRewardAdapter.GridParams newGridParams() {
        return new DuokuRewardAdapter.GridParams();
    }

    @Override
    public void onEvent(int id, Object o) {
        if (id == CommonEvents.MAIN_ACTIVITY_ON_DESTROY) {
            // The SDK's video state is global (getInstance), so it is torn down once, when the
            // main activity is destroyed.
            DuoKuAdSDK.getInstance().onDestoryVideo();
        }
    }

    private void adLoadSuccess() {
        Log.i(TAG, "Duoku Reward video AD load success");
        super.onAdLoadSuccess();
    }

    private void adLoadFailed(String error) {
        Log.w(TAG, "Duoku Reward video adapter, load failed : " + error);
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    private void adClose() {
        super.onAdClosed(shouldReward);
        Log.i(TAG, "Duoku Reward video Ad closed, rewarded: " + shouldReward);
    }

    private void adClick() {
        super.onAdClicked();
        Log.i(TAG, "Duoku Reward video AD Clicked, should reward this user: " + shouldReward);
    }


    /**
     * Holds the public appId and rewardedId fields read by getPlacementId and getMediaId.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String appId;
        public String rewardedId;

        @Override
        protected String getParams() {
            // Only rewardedId is reported; for rewardedId "55" this returns "rewardedId=55", and
            // appId is left out.
            return "rewardedId=" + rewardedId;
        }
    }


}
