/*
 * An offer unit for the game wall that shows an offer's icon, title, optional ad label and
 * call-to-action button, and can host an inline video player below them. Taps on the icon, title
 * and button pass a 500 ms debounce on GameWallView's shared click timestamp, then report the
 * offer click and pause any video. addVideoView builds and sizes a VideoComponent whose callbacks
 * forward video events to the Publisher and record the offer's reward key. The model's
 * isVideoImpOnStart flag decides whether that key is saved when the video is added or when it
 * ends. A "next" control does nothing until showNext supplies a callback.
 */
package com.cybeto.gamewall;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybeto.gamewall.interfaces.OnOfferClickListener;
import com.cybeto.gamewall.interfaces.OnVideoClickListener;
import com.cybeto.gamewall.interfaces.OnVideoWithRewardPlayingListener;
import com.cybeto.gamewall.video.VideoComponent;
import com.cybeto.gamewall.views.Bee7Button;
import com.cybeto.gamewall.views.Bee7ImageView;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesRewardsHelper;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferV2;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.util.concurrent.Callable;

public class GameWallUnitOfferVideo extends GameWallUnitOffer {
	
	private static final String TAG = GameWallUnitOfferBanner.class.toString();
	
	private Bee7Button ctaBtn;
	private TextView adText;
	
	private VideoComponent videoComponent;
	private LinearLayout videoPlaceholder;
	private LinearLayout titleLayout;
	private Publisher publisher;
	/**
	 * Set by addVideoView, even when the video starts paused; it makes offer clicks report
	 * DEFAULT_VIDEO_BTN instead of DEFAULT_BTN.
	 */
	private boolean wasVideoStarted = false;
	/**
	 * Read from the publisher's model in the constructor and stays false when no publisher is
	 * given. When false, addVideoView pauses the video right after showing it.
	 */
	private boolean autoPlayEnabled = false;

	private TextView nextText;
	private ImageView nextImg;
	private Callable<Void> nextCallback;
	/**
	 * Only showNext sets this, so taps on the next controls do nothing before it runs.
	 */
	private boolean nextEnabled;
	
	/**
	 * Clicks from any unit share GameWallView's timestamp. A rejected click still moves the
	 * timestamp, so steady rapid taps keep being dropped. With taps at 0, 300 and 700 ms, only the
	 * first passes: 300 is rejected and becomes the new mark, and 700 is only 400 ms after it.
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (onOfferClickListener != null) {
				// The lock keeps the read and write of the shared timestamp together against other
				// units' clicks.
				synchronized (GameWallView.lastClickSync) {
					if (SystemClock.elapsedRealtime() - GameWallView.lastClickTimestamp < 500L) {
						GameWallView.lastClickTimestamp = SystemClock.elapsedRealtime();
						return;
					}
					
					GameWallView.lastClickTimestamp = SystemClock.elapsedRealtime();

					Publisher.AppOfferStartOrigin startOrigin = Publisher.AppOfferStartOrigin.DEFAULT_BTN;
					if (wasVideoStarted) {
						startOrigin = Publisher.AppOfferStartOrigin.DEFAULT_VIDEO_BTN;
					}
					onOfferClickListener.onOfferClick(appOffer, appOfferWithResult, wasVideoStarted, startOrigin);
					// The video is paused only after the click has been reported.
					if (videoComponent != null) {
						videoComponent.onPause();
					}
				}
			}
		}
	};

	private OnClickListener onNextClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			// Uses the same 500 ms window and shared timestamp, so a tap on next just after an
			// offer tap is ignored.
			if (SystemClock.elapsedRealtime() - GameWallView.lastClickTimestamp < 500L) {
				GameWallView.lastClickTimestamp = SystemClock.elapsedRealtime();
				return;
			}
			
			GameWallView.lastClickTimestamp = SystemClock.elapsedRealtime();

			// The callback runs only after showNext has enabled it. Any exception it throws is
			// logged.
			if (nextEnabled && nextCallback != null) {
				try {
					nextCallback.call();
				} catch (Exception e) {
					Logger.debug(TAG, e, "Next callback failed");
				}
			}
		}
	};
			
	/**
	 * Inflates the video-unit layout and binds its views. update(appOffer) then wires the
	 * listeners and ad label.
	 */
	public GameWallUnitOfferVideo(final Context context, final Publisher publisher, final AppOffer appOffer,
								  final OnOfferClickListener onOfferClickListener, final OnVideoClickListener onVideoClickListener,
								  final AppOffersModel.VideoPrequalType videoPrequaificationlType, final GameWallConfiguration.UnitType unitType, final int width, final int height, final int index) {
		super(context, appOffer, 0, onOfferClickListener, onVideoClickListener, videoPrequaificationlType, unitType, AppOffersModel.VideoButtonPosition.LEFT, width, height, index);
		
		Logger.debug(TAG, "instantiating GameWallUnitOfferVideo "+this.appOffer.getId());
		
		final View view = inflate(getContext(), R.layout.gamewall_unit_offer_video, this);
		this.icon = (Bee7ImageView) view.findViewById(R.id.gamewallGamesListItemIcon);
		this.title = (TextView) view.findViewById(R.id.gamewallGamesListItemTitle);
		this.titleLayout = (LinearLayout) view.findViewById(R.id.gamewallGamesListItemTitleLayout);
		this.spinner = (ProgressBar) view.findViewById(R.id.gamewallGamesListItemSpinner);
		this.videoPlaceholder = (LinearLayout) view.findViewById(R.id.gamewallGamesListItemVideoPlaceholder);
		this.adText = (TextView) view.findViewById(R.id.gamewallGamesListItemAdText);
		this.ctaBtn = (Bee7Button) view.findViewById(R.id.gamewall_video_cta);
		this.nextImg = (ImageView) view.findViewById(R.id.gamewall_video_next_img);
		this.nextText = (TextView) view.findViewById(R.id.gamewall_video_next_txt);

		this.publisher = publisher;
		if (publisher != null) {
			this.autoPlayEnabled = this.publisher.getAppOffersModel().isAutoPlayEnabled();
		}

		// A font is applied only when the bee7_font_file resource has text. It is loaded from
		// assets under fonts/ and set on the title, button and next label. Any failure is logged
		// and the default fonts stay.
		try {
			final String fontResourceFile = getContext().getResources().getString(R.string.bee7_font_file);
			if (com.cybeto.sdk.common.util.Utils.hasText(fontResourceFile)) {
				final String fontFilePath = "fonts/" + fontResourceFile;
				final Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontFilePath);
				title.setTypeface(tf);
				ctaBtn.setTypeface(tf);
				nextText.setTypeface(tf);
			}
		} catch (final Exception e) {
			Logger.debug(TAG, e, "Failed to load font");
		}

		// Only the first unit in the list gets the extra top offset, which is added to the padding
		// it already has.
		if (index == 0) {
			final int extraTopPadding = getResources().getDimensionPixelSize(R.dimen.bee7_video_top_offset);
			if (extraTopPadding > 0) {
				final View unitView = view.findViewById(R.id.gameWallUnitVideo);
				unitView.setPadding(unitView.getPaddingLeft(), unitView.getPaddingTop() + extraTopPadding, unitView.getPaddingRight(), unitView.getPaddingBottom());
			}
		}

		update(appOffer);			
	}
	
	
	@Override
	public void update(final AppOffer appOffer) {
		Logger.debug(TAG, "update banner "+this.appOffer.getId());
		super.update(appOffer);
		this.icon.setOnClickListener(this.onClickListener);
		this.titleLayout.setOnClickListener(this.onClickListener);
		this.ctaBtn.setOnClickListener(this.onClickListener);
		// Pressing the title tells the icon to change its touch padding, and release or cancel
		// changes it back.
		this.titleLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					icon.setOnTouchPaddingChange(true);
				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					icon.setOnTouchPaddingChange(false);
				}
				// Returning false leaves the event unconsumed, so the title's click listener still
				// fires.
				return false;
			}
		});


		if (nextImg != null && nextText != null) {
			nextText.setOnClickListener(onNextClickListener);
			nextImg.setOnClickListener(onNextClickListener);
		}

		// The cast assumes every offer given to this unit is an AppOfferV2. The label is shown or
		// hidden again on every update, as the current offer asks.
		if (adText != null && ((AppOfferV2)this.appOffer).isShowAdLabel() && !com.cybeto.sdk.common.util.Utils.isZhCn() ) {
			adText.setVisibility(View.VISIBLE);
		} else if (adText != null) {
			adText.setVisibility(View.GONE);
		}

		this.setAppOfferIcon();
	}

	@Override
	public void update() {
		update(appOffer);
	}

	/**
	 * Each call creates a new VideoComponent in unit mode, with both close buttons hidden, and
	 * adds it to the placeholder. The publisher argument must not be null: the callbacks and the
	 * impression check below dereference it.
	 */
	public void addVideoView(final Publisher publisher, final int containerWidth, final int containerHeight) {
		this.videoComponent = new VideoComponent(getContext());
		this.videoComponent.setVideoUnitMode(true);
		this.videoComponent.setup(this.appOffer, onOfferClickListener, null, appOfferWithResult, new VideoComponent.VideoComponentCallbacks() {
			@Override
			public void onVideoEnd() {
				// When impressions are not counted at start, the reward key is saved here, once
				// playback ends.
				if(!publisher.getAppOffersModel().isVideoImpOnStart()) {
					if(sharedPreferencesRewardsHelper != null && appOffer != null) {
						sharedPreferencesRewardsHelper.saveGivenRewardKey(appOffer.getId(), appOffer.getCampaignId());
					}
				}

				if (onVideoClickListener != null) {
					onVideoClickListener.onVideoClick(appOffer, appOfferWithResult);
				}

			}

			@Override
			public void onVideoStart() {
			}

			@Override
			public void onHide(final View holder) {
				// Closing the video goes through the same 500 ms debounce as offer clicks.
				synchronized (GameWallView.lastClickSync) {
					synchronized (GameWallView.lastClickSync) {
						if (SystemClock.elapsedRealtime() - GameWallView.lastClickTimestamp < 500L) {
							GameWallView.lastClickTimestamp = SystemClock.elapsedRealtime();
							return;
						}
						
						GameWallView.lastClickTimestamp = SystemClock.elapsedRealtime();
						
						// Reward status is read from a new helper built with the model's
						// impressions cap, not from the inherited helper.
						final SharedPreferencesRewardsHelper sharedPreferencesRewardsHelper = new SharedPreferencesRewardsHelper(getContext(), publisher.getAppOffersModel().getImpressionsCap());
						final boolean rewardAlreadyGiven = sharedPreferencesRewardsHelper.hasBeenRewardAlreadyGiven(GameWallUnitOfferVideo.this.appOffer.getId(), GameWallUnitOfferVideo.this.appOffer.getCampaignId());
						// While an inline-reward video is playing and has not yet paid out, the
						// first close shows a notice instead of removing the video. A close while
						// the notice is already up, or on a paused video, removes it.
						if (publisher.getAppOffersModel().getVideoPrequaificationlType() == AppOffersModel.VideoPrequalType.INLINE_REWARD && !rewardAlreadyGiven && !isCloseNoticeShowing() && isVideoPlaying()) {
							showCloseNotice();
						} else {
							removeVideoView(null, true, null, false);
						}
					}
				}
			}

			@Override
			public void onVideoPrequalificationWatched(String id, int pos, long watchTime) {
				publisher.onVideoPrequalificationWatched(id, pos, watchTime, "GAMEWALL_AD");
			}

			@Override
			public void onVideoPrequalificationEnd(String id, int pos, long watchTime) {
				// The end of playback is always reported as position 100, whatever pos is.
				publisher.onVideoPrequalificationWatched(id, 100, watchTime, "GAMEWALL_AD");
			}

			@Override
			public void onVideoMuteEvent(String videoId, boolean isMuted) {
				publisher.onVideoMuteEvent(videoId, isMuted);
			}

			@Override
			public void onVideoStartEvent(String id) {
				publisher.onVideoStartEvent(id);
			}

			@Override
			public void onVideoFailedEvent(String id, String errorCode, boolean afterStart) {
				publisher.onVideoFailedEvent(id, errorCode, afterStart);
			}

			@Override
			public AppOffersModel getAppOffersModel() {
				return publisher.getAppOffersModel();
			}
			
		}, null, true, autoPlayEnabled);
		this.videoComponent.setTag("video");
		this.videoComponent.showCloseButton(false);
		this.videoComponent.showCloseNoticeCloseButton(false);
		this.videoPlaceholder.measure(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// In portrait the video takes the full width at 16:9. A 1080 px container gives a height
		// of 1080/16*9 = 607 px.
		if (Utils.isPortrate(getContext())) {
			this.videoPlaceholder.addView(this.videoComponent, ViewGroup.LayoutParams.FILL_PARENT, (int)(containerWidth/16f*9f));
		} else {
			// In landscape the width is half the container height and the height is 16/9 of that.
			// A 1000 px container gives a 500 x 888 view.
			int adjustedWidth = containerHeight/2;
			int adjustedHeight = (int)(adjustedWidth*16f/9f);
			// On near-square screens size the video by the container width instead
			final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
			if (displayMetrics != null) {
				final float smallerDim = (float)Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
				final float largerDim = (float)Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
				// A 1536 x 2048 display has a ratio of 0.75, so it counts as near-square. A 2048
				// px wide container then gives a 1024 x 576 view.
				if (smallerDim/largerDim > 0.7f) {
					adjustedWidth = containerWidth/2;
					adjustedHeight = (int)(adjustedWidth/16f*9f);
				}
			}
			
			this.videoPlaceholder.addView(this.videoComponent, adjustedWidth, adjustedHeight);
		}
		this.videoComponent.showVideo();
		if (!autoPlayEnabled) {
			this.videoComponent.onPause();
		}

		this.wasVideoStarted = true;
		// When impressions count at start, the reward key is saved as soon as the video is added.
		if(publisher.getAppOffersModel().isVideoImpOnStart()) {
			if(sharedPreferencesRewardsHelper != null && appOffer != null) {
				sharedPreferencesRewardsHelper.saveGivenRewardKey(appOffer.getId(), appOffer.getCampaignId());
			}
		}

	}


	/**
	 * Returns false and does nothing if no video is attached. Otherwise it detaches the video and
	 * returns true.
	 */
	public boolean removeVideoView(final Animation.AnimationListener videoRemovedAnimationListener, final boolean animate, final OnVideoWithRewardPlayingListener messageDisplayingListener, final boolean displayMessageIfReward) {
		if (this.videoPlaceholder.getChildCount() > 0) {
			// The watched event is sent before the pause below, so it reflects the playback state
			// at the moment of removal.
			if (this.videoComponent.isVideoPlaying() || this.videoComponent.isCloseNoticeShown()) {
				this.videoComponent.reportVideoWatchedEvent();
			}
			if (this.videoPlaceholder != null && this.videoComponent != null) {
				// A video showing its call-to-action is not paused.
				if (!this.videoComponent.isCtaShowing()) {
					this.videoComponent.onPause();
				}
			}

			// The videoComponent field still points at the removed component, so isVideoViewShown
			// checks the placeholder's children instead.
			this.videoComponent.remove();
			this.videoPlaceholder.removeAllViews();
			return true;
		} else {
			return false;
		}
	}


	public boolean isVideoPlaying() {
		if (this.videoComponent != null) {
			return this.videoComponent.isVideoPlaying();
		}

		return false;
	}

	public void replayVideo() {
		if (this.videoComponent != null) {
			this.videoComponent.replayVideo();
		}
	}
			
	public boolean isVideoViewShown() {
		// True while the placeholder holds the video added by addVideoView.
		return this.videoPlaceholder.getChildCount() > 0;
	}


	public boolean isCloseNoticeShowing() {
		if (this.videoComponent != null) {
			return this.videoComponent.isCloseNoticeShown();
		}
		return false;
	}

	public void showCloseNotice() {
		if (this.videoComponent != null) {
			// Reward status is re-read each time and stored in the inherited rewardAlreadyGiven
			// field. Unlike onHide, this check uses the unit's own prequalification type rather
			// than the model's.
			rewardAlreadyGiven = sharedPreferencesRewardsHelper.hasBeenRewardAlreadyGiven(appOffer.getId(), appOffer.getCampaignId());
			if(this.videoComponent.isVideoPlaying() && videoPrequaificationlType == AppOffersModel.VideoPrequalType.INLINE_REWARD && !rewardAlreadyGiven) {
				this.videoComponent.showCloseNotice();
			}
		}
	}

	@Override
	public AppOffer getAppOffer(String placementId) {
		return this.appOffer;
	}

	public VideoComponent getVideoComponent() {
		return this.videoComponent;
	}

	/**
	 * There is no null check here, so call this only after addVideoView.
	 */
	public boolean icCtaShowing(){
		return this.videoComponent.isCtaShowing();
	}

	/**
	 * Nothing happens if either next view is absent from the layout. A later call replaces the
	 * stored callback.
	 */
	public void showNext(final Callable<Void> nextCallback) {
		if (nextText != null && nextImg != null) {
			this.nextCallback = nextCallback;
			nextText.setVisibility(View.VISIBLE);
			nextImg.setVisibility(View.VISIBLE);
			nextEnabled = true;
		}
	}

	@Override
	public void cleanup() {
		this.icon.setOnClickListener(null);
		this.titleLayout.setOnClickListener(null);
		this.ctaBtn.setOnClickListener(null);
		if (this.nextImg != null && this.nextText != null) {
			this.nextText.setOnClickListener(null);
			this.nextImg.setOnClickListener(null);
		}
		if(this.titleLayout != null)
			this.titleLayout.setOnTouchListener(null);
		super.cleanup();
	}
}
