package com.duoku.alone.ssp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duoku.alone.ssp.entity.ViewEntity;
import com.duoku.alone.ssp.listener.CallBackListener;
import com.duoku.alone.ssp.listener.InitListener;
import com.duoku.alone.ssp.listener.TimeOutListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Duoku (Baidu) SSP ad SDK, which no public repository serves: a plain ad service
 * on the device. Init answers; a banner or block (interstitial) view shows a plain placeholder ad
 * with a Close button; a video is cached and then played as a placeholder that completes after
 * VIDEO_LENGTH_MS. A request before init or without a seat id (0 or less) fails, as an ad server
 * refuses it. Answers come on the main thread, after the call, as from a real SDK.
 */
public class DuoKuAdSDK {

	private static final String TAG = "DuoKuAdSDK";

	public static final int ERROR_NOT_INITED = 1;
	public static final int ERROR_NO_SEAT = 2;
	public static final long VIDEO_LENGTH_MS = 15000;

	public static final String AD_DESCRIPTION = "duoku_ad";
	public static final String CLOSE_DESCRIPTION = "duoku_close";

	private static DuoKuAdSDK instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<ViewGroup, View> banners = new HashMap<>();
	private boolean inited;
	private View blockView;
	private View videoView;
	private ViewEntity cachedVideo;
	private CallBackListener videoListener;
	private Runnable videoEnd;

	public static synchronized DuoKuAdSDK getInstance() {
		if (instance == null) {
			instance = new DuoKuAdSDK();
		}
		return instance;
	}

	public void init(Activity activity, final InitListener listener) {
		Log.i(TAG, "init " + activity.getPackageName());
		handler.post(new Runnable() {
			@Override
			public void run() {
				inited = true;
				listener.onBack(0, "success");
			}
		});
	}

	public void showBannerView(Activity activity, ViewEntity entity, ViewGroup container, final TimeOutListener listener) {
		final int error = check(entity);
		if (error != 0) {
			answerFailed(listener, error);
			return;
		}
		hideBannerView(activity, container);
		View banner = adView(activity, "Duoku banner " + entity.getSeatId(), Color.rgb(255, 179, 0), Color.BLACK,
				listener, null);
		container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		banners.put(container, banner);
		answerSuccess(listener, entity);
	}

	public boolean hideBannerView(Activity activity, ViewGroup container) {
		View banner = banners.remove(container);
		if (banner == null) {
			return false;
		}
		container.removeView(banner);
		return true;
	}

	public void onDestoryBanner() {
		for (Map.Entry<ViewGroup, View> banner : banners.entrySet()) {
			banner.getKey().removeView(banner.getValue());
		}
		banners.clear();
	}

	public void showBlockView(Activity activity, ViewEntity entity, final TimeOutListener listener) {
		int error = check(entity);
		if (error != 0) {
			answerFailed(listener, error);
			return;
		}
		onDestoryBlock();
		blockView = adView(activity, "Duoku interstitial " + entity.getSeatId(), Color.rgb(0, 137, 123),
				Color.WHITE, listener, null);
		activity.addContentView(blockView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		answerSuccess(listener, entity);
	}

	public void onDestoryBlock() {
		blockView = remove(blockView);
	}

	public void cacheVideo(Activity activity, final ViewEntity entity, final CallBackListener listener) {
		final int error = check(entity);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (error != 0) {
					listener.onFailMsg(error == ERROR_NOT_INITED ? "SDK not initialised" : "no ad seat");
					return;
				}
				cachedVideo = entity;
				videoListener = listener;
				listener.onReady();
			}
		});
	}

	public void showVideoImmediate(Activity activity, ViewEntity entity) {
		if (cachedVideo == null || cachedVideo != entity) {
			Log.w(TAG, "no video cached for this request");
			return;
		}
		final CallBackListener listener = videoListener;
		cachedVideo = null;
		onDestoryVideo();
		videoView = adView(activity, "Duoku video " + entity.getSeatId(), Color.rgb(33, 33, 33), Color.WHITE,
				null, listener);
		activity.addContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		videoEnd = new Runnable() {
			@Override
			public void run() {
				videoEnd = null;
				listener.onComplete();
			}
		};
		handler.postDelayed(videoEnd, VIDEO_LENGTH_MS);
	}

	public void onDestoryVideo() {
		if (videoEnd != null) {
			handler.removeCallbacks(videoEnd);
			videoEnd = null;
		}
		videoView = remove(videoView);
	}

	private int check(ViewEntity entity) {
		if (!inited) {
			return ERROR_NOT_INITED;
		}
		return entity == null || entity.getSeatId() <= 0 ? ERROR_NO_SEAT : 0;
	}

	private void answerFailed(final TimeOutListener listener, final int error) {
		Log.w(TAG, "ad request refused: " + error);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFailed(error);
			}
		});
	}

	private void answerSuccess(final TimeOutListener listener, final ViewEntity entity) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(String.valueOf(entity.getSeatId()));
			}
		});
	}

	/** A solid placeholder ad: a tap on it is a click (2), its Close button a close (1). */
	private View adView(final Activity activity, String text, int color, int textColor,
			final TimeOutListener viewListener, final CallBackListener videoListener) {
		final FrameLayout frame = new FrameLayout(activity);
		TextView ad = new TextView(activity);
		ad.setText(text);
		ad.setTextColor(textColor);
		ad.setBackgroundColor(color);
		ad.setGravity(Gravity.CENTER);
		ad.setContentDescription(AD_DESCRIPTION);
		frame.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		TextView close = new TextView(activity);
		close.setText("Close");
		close.setTextColor(Color.WHITE);
		close.setBackgroundColor(Color.rgb(198, 40, 40));
		close.setPadding(12, 4, 12, 4);
		close.setContentDescription(CLOSE_DESCRIPTION);
		frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click(viewListener, videoListener, 2);
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (frame == blockView) {
					onDestoryBlock();
				} else if (frame == videoView) {
					onDestoryVideo();
				}
				click(viewListener, videoListener, 1);
			}
		});
		return frame;
	}

	private static void click(TimeOutListener viewListener, CallBackListener videoListener, int type) {
		if (viewListener != null) {
			viewListener.onClick(type);
		} else {
			videoListener.onClick(type);
		}
	}

	private static View remove(View view) {
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return null;
	}
}
