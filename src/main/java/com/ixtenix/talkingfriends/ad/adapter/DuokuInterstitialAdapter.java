/*
 * Adapts Duoku's full-screen block ad to FullpageAdapter. setup stores the activity and starts
 * shared SDK init. fetch builds the view entity once and reports a load immediately. show asks the
 * SDK to display that entity, and timeOutListener turns SDK results into show-success,
 * load-failure, close and click reports. Unlike the banner adapter, its state is per instance.
 * MAIN_ACTIVITY_ON_DESTROY releases the SDK block ad.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.content.Context;

import com.duoku.alone.ssp.DuoKuAdSDK;
import com.duoku.alone.ssp.entity.ViewEntity;
import com.duoku.alone.ssp.listener.TimeOutListener;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class DuokuInterstitialAdapter extends FullpageAdapter<DuokuInterstitialAdapter.GridParams> implements EventListener{
    private final String TAG = "LIBADS_" + DuokuInterstitialAdapter.class.getName();
    private ViewEntity viewEntity;
    private Context context;
    private Activity activity;
    private EventBus eventBus;


    public DuokuInterstitialAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
        this.context = context;
        eventBus = EventBus.getInstance();
        // Registering here means every constructed instance receives the destroy event and
        // releases the SDK block ad.
        eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
        Log.d(TAG, "construct Duoku Interstitial AD adapter");
    }

    @Override
    public void onEvent(int eventId, Object data) {
        if (eventId == CommonEvents.MAIN_ACTIVITY_ON_DESTROY) {
            DuoKuAdSDK.getInstance().onDestoryBlock();
            Log.i(TAG, "Duoku interstitial ad on destory");
        }
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        this.activity = activity;
        DuokuInit.initDuoku(activity);
        Log.d(TAG, "Setup Duoku Intertsitial AD provider, " + getInterstitialId());
    }

    @Override
    public void fetch(Activity activity) {
        Log.d(TAG, "Start fetch Duoku Intertstitial");
        // Built once per instance. getDirection reads the activity stored by setup unless the
        // orientation is already cached, so setup must run before the first fetch.
        if (viewEntity == null) {
            setupInterstitial();
        }
        // Reported at once; the SDK only loads the ad when show calls showBlockView.
        super.onAdLoadSuccess();
    }

    @Override
    public void show(Activity activity) {
        Log.d(TAG, "Let's show Duoku Interstitial,maybe you need wait a moment, since interstitial actually just start load in duoku SDK");
        // Passes the entity built in fetch, so fetch must have run first. No init check is made
        // here.
        DuoKuAdSDK.getInstance().showBlockView(activity, viewEntity, timeOutListener);
    }

    @Override
    public String getPlacementId() {
        return getGridParams().appId;
    }

    /**
     * Parses the configured interstitialId. A non-numeric or null id makes Integer.valueOf throw
     * NumberFormatException, which is logged, and the seat id becomes 0.
     */
    public int getInterstitialId() {
        int interstitialPlacementId = 0;
        try {
            interstitialPlacementId = Integer.valueOf(getGridParams().interstitialId);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Duoku Interstitial ID is not right, Check backend, throw a Exception: " + e);
        }
        return interstitialPlacementId;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    private void setupInterstitial() {
        viewEntity = new ViewEntity();
        viewEntity.setType(1);
        viewEntity.setDirection(DuokuInit.getDirection(activity));
        //广告位id
        viewEntity.setSeatId(getInterstitialId());
    }

    private void AdShowSuccess() {
        super.onAdShowSuccess();
    }

    private void AdLoadFailed() {
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    private void AdClosed(boolean isComplete) {
        super.onAdClosed(isComplete);
    }

    private void AdClicked() {
        super.onAdClicked();
    }



    /**
     * Type 1 means the ad closed and is reported as not completed (false). Type 2 means a click,
     * and other types are ignored.
     */
    TimeOutListener timeOutListener = new TimeOutListener() {
        @Override
        public void onSuccess(String placeId) {
            Log.e(TAG, placeId + "广告位展示id");
            AdShowSuccess();
        }

        @Override
        public void onFailed(int errorCode) {
            Log.e(TAG, "广告位展示失败" + errorCode);
            AdLoadFailed();
        }

        @Override
        public void onClick(int type) {
            if (type == 1) {
                // 此处代表广告关闭
                Log.e(TAG, "关闭");
                AdClosed(false);
            } else if (type == 2) {
                //此处代表广告点击事件
                Log.e(TAG, "点击广告");
                AdClicked();
            }
        }
    };

    /**
     * getParams describes only interstitialId; appId is returned as the placement id.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable
    {
        public String interstitialId;
        public String appId;


        @Override
        protected String getParams()
        {
            return "interstitialId="+interstitialId;
        }
    }
}
