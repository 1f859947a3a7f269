/*
 * Adapts the Duoku SDK banner to the BannerAdapter lifecycle. setup stores the activity and starts
 * shared SDK init. fetch builds the view entity and an empty layout in the window, then reports a
 * load at once. show asks the SDK to fill that layout, and timeOutListener turns SDK results into
 * show, failure and click reports. The activity, entity, layout and showing flag are static,
 * shared by every instance and by ShowBanner, which toggles the banner on the UI thread.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.duoku.alone.ssp.DuoKuAdSDK;
import com.duoku.alone.ssp.entity.ViewEntity;
import com.duoku.alone.ssp.listener.TimeOutListener;
import com.ixtenix.ads.adapters.BannerAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class DuokuBannerAdapter extends BannerAdapter<DuokuBannerAdapter.GridParams> implements EventListener {

    private static final String TAG = "LIBADS_" + DuokuBannerAdapter.class.getName();
    /**
     * Static so the static ShowBanner and hideBanner can reach them. A later instance's setup or
     * fetch overwrites the values an earlier one set.
     */
    private static ViewEntity viewEntity;
    private Context context;
    private static Activity activity;
    private EventBus eventBus;
    private static FrameLayout bannerView = null;
    /**
     * Set after a show request is handed to the SDK; cleared by hideBanner or by a failed show.
     */
    private static boolean isAdShowing;
    private static FrameLayout bannerContainer;


    public DuokuBannerAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
        this.context = context;
        eventBus = EventBus.getInstance();
        // MAIN_ACTIVITY_ON_DESTROY is treated as a destroy signal that releases the SDK banner, so
        // every instance constructed stays registered on the bus.
        eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
        Log.d(TAG, "constructed Duoku Banner adapter, gridName: " + gridName);
    }

    @Override
    public void onEvent(int eventId, Object data) {
        if (eventId == CommonEvents.MAIN_ACTIVITY_ON_DESTROY) {
            DuoKuAdSDK.getInstance().onDestoryBanner();
            Log.i(TAG, " Duoku Banner destory");
        }
    }

    @Override
    public View getView() {
        // Returns a new empty layout on the stored activity each call. The visible banner is
        // bannerView, which fetch attaches to the decor view.
        return new FrameLayout(activity);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        // This writes the static activity, which ShowBanner and the close handler in
        // timeOutListener also use.
        this.activity = activity;
        DuokuInit.initDuoku(activity);
        Log.d(TAG, "Setup Duoku Banner AD adapter " + getBannerId());
    }

    @Override
    public void fetch(Activity activity) {
        Log.d(TAG, "Start fetch Duoku Banner");
        // Rebuilds the banner when none exists or it belongs to another activity, so a recreated
        // activity gets a layout in its own window.
        if (bannerView == null || bannerView.getContext() != activity) {
            setUpBanner(activity);
        }
        // Reports loaded without any SDK request; the SDK only starts loading when show is called.
        super.onAdLoadSuccess();
    }

    @Override
    public void show(Activity activity) {
        Log.d(TAG, "Let's show Duoku Banner, maybe you need wait a moment, since banner actually just start load in duoku SDK");
        // Keeps the SDK from being asked to show again while a banner is up. The flag is cleared
        // by hideBanner and by a failed show.
        if (isAdShowing) {
            Log.v(TAG, "Ad is showing, wait for callback");
            return;
        }
        // If init has not succeeded or fetch has not built the layout, this only (re)starts init
        // and returns. Nothing is shown or reported, so the caller must call show again later.
        if (!DuokuInit.isInited || bannerView == null) {
            DuokuInit.initDuoku(activity);
            return;
        } else {
            DuoKuAdSDK.getInstance().showBannerView(activity, viewEntity, bannerView, timeOutListener);
            isAdShowing = true;
        }
    }

    @Override
    public String getPlacementId() {
        return getGridParams().appId;
    }

    /**
     * Parses the configured bannerId as an int. "123" gives 123, while a non-numeric or null id
     * makes Integer.valueOf throw NumberFormatException, which is logged, and 0 is returned.
     */
    public int getBannerId() {
        int bannerPlacementId = 0;
        try {
            bannerPlacementId = Integer.valueOf(getGridParams().bannerId);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Duoku Banner ID is not right, Check backend, throw a Exception: " + e);
        }
        return bannerPlacementId;
    }

    private void setUpBanner(Activity activity) {
        viewEntity = new ViewEntity();
        //banner类型
        viewEntity.setType(0);
        //横幅Banner
        viewEntity.setPostion(2);
        // 屏幕横纵向
        viewEntity.setDirection(DuokuInit.getDirection(activity));
        //广告位id
        viewEntity.setSeatId(getBannerId());

        // The banner layout is added straight to the decor view, so it overlays the content. With
        // only horizontal gravity it sits at the top, 58dp high and centered.
        bannerContainer = (FrameLayout) activity.getWindow().getDecorView();
        bannerView = new FrameLayout(activity);
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPixels(58, activity));
        bannerParams.gravity = Gravity.CENTER_HORIZONTAL;
        bannerView.setLayoutParams(bannerParams);
        bannerContainer.addView(bannerView);
    }

    /**
     * Clearing isAdShowing here lets show ask the SDK again after the banner is closed or hidden.
     */
    private static void hideBanner(Activity activity) {
        DuoKuAdSDK.getInstance().hideBannerView(activity, bannerView);
        isAdShowing = false;
        android.util.Log.d("LCAO","hide Banner, Duoku Banner AD closed");
	}

    /**
     * Converts dp to pixels with the display density and truncates. For example, 58dp at density
     * 2.0 gives 116 pixels.
     */
    public int toPixels(int dp, Activity activity) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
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
     * Shared by every show call on this instance. A close, click type 1, only hides the banner and
     * does not call AdClosed. A click, type 2, is reported to the base adapter.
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
            // Clearing the flag before reporting lets a later show retry.
            isAdShowing = false;
            AdLoadFailed();
        }

        @Override
        public void onClick(int type) {
            if (type == 1) {
                hideBanner(activity);
            } else if (type == 2) {
                Log.d(TAG,  "Duoku Banner onAdClick");
                AdClicked();
            }
        }
    };

    /**
     * getParams describes only bannerId; appId is what getPlacementId returns.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable
    {
        public String bannerId;
        public String appId;

        @Override
        protected String getParams()
        {
            return "bannerId=" + bannerId;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
	
	 /**
	  * Does nothing until some instance's setup has stored an activity. On the UI thread it shows
	  * or hides only when init succeeded and a banner layout exists. Its own listener logs, clears
	  * the flag on failure and hides on close, but reports nothing to the adapter base. Unlike
	  * show, it does not consult isAdShowing.
	  */
	 public static void ShowBanner(final boolean show) {
        android.util.Log.d("LCAO","----------DuoKuBanner---" + show);
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DuokuInit.isInited && bannerView != null) {
                    if (show) {
                        DuoKuAdSDK.getInstance().showBannerView(activity, viewEntity, bannerView, new TimeOutListener() {
                            @Override
                            public void onSuccess(String placeId) {
                                Log.e(TAG, placeId + "广告位展示id");
                            }

                            @Override
                            public void onFailed(int errorCode) {
                                Log.e(TAG, "广告位展示失败" + errorCode);
                                isAdShowing = false;
                            }

                            @Override
                            public void onClick(int type) {
                                if (type == 1) {
                                    hideBanner(activity);

                                } else if (type == 2) {
                                    Log.d(TAG,  "Duoku Banner onAdClick");
                                }
                            }
                        });
                        isAdShowing = true;
                    } else {
                        hideBanner(activity);
                    }
                }
            }
        });
    }
}
