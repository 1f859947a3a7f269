/*
 * Shows a full-screen video ad for the current app offer of one ad unit, then cross-fades to an
 * end screen with the offer's icon, name, rating stars and a download button. onCreate reads the
 * offer, the configs and the listener from AdUnitManager and wires up the layout. After that,
 * window focus changes drive pauseVideo, which creates the ExoVideoPlayer on first focus and later
 * resumes or pauses it. Player callbacks reveal the timed download and close buttons, draw the
 * progress bar, and on end or error call hideVideoShowEnd. Two timers on bufferHandler force the
 * close icon and then the end screen when playback stalls, and the flags onCloseAlreadyCalled and
 * onVideoEndAlreadyCalled keep onDestroy from reporting a close or a video end a second time.
 */
package com.cybeto.sdk.adunit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybeto.sdk.adunit.exoplayer.ExoVideoPlayer;
import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.assets.AssetsManager;
import com.cybeto.sdk.common.assets.AssetsManagerSetBitmapTask;
import com.cybeto.sdk.common.util.IconDrawableHelper;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResultImpl;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * The ad unit id comes from the launching intent. Every layout, view id, drawable and dimen is
 * resolved by name through getIdentifier against the host package, so those resource names must
 * exist in the app that embeds this activity.
 */
public class Bee7VideoUnitActivity extends Activity implements NonObfuscatable {
    private final String TAG = Bee7VideoUnitActivity.class.getSimpleName();
    /**
     * Fade lengths in milliseconds: the short one fades the video frame, the medium one is for
     * layout swaps and button reveals, and the long one is for the cross-fade to the end screen.
     */
    private final long ANIMATION_DURATION_SHORT = 200;
    private final long ANIMATION_DURATION_MEDIUM = 350;
    private final long ANIMATION_DURATION_LONG = 550;
    /**
     * Wait in milliseconds before the end screen appears when hideVideoShowEnd is called with
     * enableDelay, which happens on a reported video end and when a finished video is found on
     * regaining focus.
     */
    private final long ANIMATION_AFTER_VIDEO_END = 850;
    /**
     * Starts true because the activity opens on the video. It turns false when the fade to the end
     * screen starts and true again when the fade-in in showVideoLayout starts, and onDestroy,
     * pauseVideo and both buffer timers read it.
     */
    private boolean videoShown = true;
    /**
     * Set when the end layout starts fading in and cleared when it starts fading out. While it is
     * true, onBackPressed lets the activity close.
     */
    private boolean endScreenShown = false;

    /**
     * Receives every lifecycle, playback and click event of this screen. onCreate sets it to the
     * AdUnitManager singleton.
     */
    private Bee7VideoUnitInterface bee7VideoUnitInterface;
    private GameWallConfiguration.VideoPrequalGlobalConfig videoPrequalGlobalConfig;
    /**
     * Wraps the manager's current offer and also carries the click origin set by each end-screen
     * button before the click is reported.
     */
    private AppOfferWithResult offer;
    private PublisherConfiguration.VideoAdUnitConfig adUnitConfig;

    /**
     * Stays null until the first gain of window focus creates the player in pauseVideo, so every
     * use of it is null-checked.
     */
    private VideoPlayerInterface videoPlayerInterface;
    private RelativeLayout videoLayout;
    private FrameLayout videoFrame;
    private ProgressBar progressBar;
    private ImageView videoMute;
    private RelativeLayout endLayout;
    private ImageView offerIcon;
    private View closeIcon;
    private LinearLayout videoDownload;
    private LinearLayout downloadButton;
    private ImageView backgroundImage;
    private View videoProgressBar;
    private View videoCloseIcon;
    private LinearLayout videoUnitPopup;

    /**
     * Set wherever a close is reported, so onDestroy only reports a close that was not already
     * sent.
     */
    private boolean onCloseAlreadyCalled = false;
    /**
     * Set wherever a video end is reported with the listener present, so onDestroy does not send a
     * second end report.
     */
    private boolean onVideoEndAlreadyCalled = false;

    /**
     * Set by onEndScreenClick and cleared by replay. onResume uses it to tell that a spinner still
     * showing came from an end-screen click, and then stops the video and moves to the end screen.
     */
    private boolean onClickWasTriggered = false;
    private DialogSpinnerRedirect dialogSpinnerRedirect;

    /**
     * Makes hideVideoShowEnd act only once per showing of the video; showVideoLayout clears it
     * again so a replayed video can end again.
     */
    private boolean videoHideAllreadyCalled = false;
    /**
     * Once replay is pressed this stays true for the rest of the activity. onProgress then stops
     * revealing and hiding the download and close buttons, which showVideoLayout(true) has already
     * made visible.
     */
    private boolean videoReplay = false;
    /**
     * True while the two buffer timers are pending on bufferHandler. It keeps callers from posting
     * a second pair and suspends the close-icon logic in onProgress.
     */
    private boolean timeoutDetector = false;
    /**
     * Set by the first buffer timer. Afterwards onProgress keeps the close icon shown even before
     * the configured close-button seconds are reached.
     */
    private boolean showVideoClose = false;

    /**
     * The last focus state that pauseVideo acted on. It starts false, so the first gain of focus
     * starts playback.
     */
    private boolean focus = false;
    /**
     * Set by onPause after pausing on API 11 and above. It mutes focus handling until onResume or
     * a layout change of the video frame clears it.
     */
    private boolean ignoreFocusChange = false;

    /**
     * Replaced by the intent extra, which is null when the extra is absent.
     */
    private String adUnitId = "";

    /**
     * Subfolder of the app cache directory where downloaded offer icons are kept, each under the
     * md5 of its URL.
     */
    private static final String CACHE_LOCAL_DIR = ".Bee7PublisherImgCache";

    /**
     * Last positive position reported by the player. onError sends this value, not the player's
     * current progress.
     */
    private int progressOfVideoAlreadyPlayed = 0;
    /**
     * Created on the thread that builds the activity and used only for the two buffer timers, so
     * removeCallbacksAndMessages(null) on it cancels exactly those timers.
     */
    Handler bufferHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate()");

        if (getIntent() != null) {
            adUnitId = getIntent().getStringExtra("adUnitId");
        }

        // The wrapper is created even when the manager has no current offer; the check after
        // setContentView catches that case before any view setup reads from it.
        offer = new AppOfferWithResultImpl(AdUnitManager.getInstance().getCurrentAppOffer(adUnitId));
        // Fixed metadata for this unit: a video offer shown in landscape-left layout at position
        // (0, 0).
        offer.setVideoOffered(true);
        offer.setUnitType(GameWallConfiguration.UnitType.OFFER_VIDEO);
        offer.setLayoutType(GameWallConfiguration.LayoutType.LANDSCAPE_LEFT);
        offer.setGameWallPosition(new Pair<>(0, 0));

        videoPrequalGlobalConfig = AdUnitManager.getInstance().getVideoPrequalGlobalConfig();

        bee7VideoUnitInterface = AdUnitManager.getInstance();

        adUnitConfig = AdUnitManager.getInstance().getVideoAdUnitConfig(adUnitId);

        // Hides the system bars before the content is set; onResume applies the same mode again.
        setupMainWindowDisplayMode();
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("bee7_video_unit_layout", "layout", getPackageName()));

        // Finishing here skips all view setup, but onDestroy still runs with videoShown true and
        // both flags false. With the listener present it therefore reports a video end at position
        // 0 and a close.
        if (offer.getAppOffer() == null) {
            Logger.debug(TAG, "Failed to get current app offer");
            finish();
            return;
        }

        settupContentLayout();
    }

    @Override
    protected void onResume() {
        setupMainWindowDisplayMode();
        super.onResume();
        Logger.debug(TAG, "onResume()");
        // Returning from an end-screen click while the redirect spinner is still up stops the
        // video and switches to the end screen at once, with no delay.
        if (onClickWasTriggered) {
            if (dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
                dialogSpinnerRedirect.dismiss();
                if (videoPlayerInterface != null) {
                    videoPlayerInterface.stopVideo();
                }
                if (videoShown) {
                    hideVideoShowEnd(false);
                }
            }
        }

        // Any spinner left over, for example from a click on the in-video download button, is
        // dismissed without leaving the video.
        if (dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
            dialogSpinnerRedirect.dismiss();
        }
        // Keeps the screen on only while in the foreground; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (bee7VideoUnitInterface != null) {
            bee7VideoUnitInterface.onResume(adUnitId);
        }
        // Re-enables the focus handling that onPause turned off, so the focus gain that follows
        // can resume playback.
        ignoreFocusChange = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause()");

        if (bee7VideoUnitInterface != null) {
            // Reports the current player position, or 0 when no player exists yet.
            bee7VideoUnitInterface.onPause((videoPlayerInterface != null) ? videoPlayerInterface.getProgress() : 0, adUnitId, offer);
        }
        // pauseVideo must run before ignoreFocusChange is set, because pauseVideo returns early
        // while that flag is true.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            pauseVideo(false);
            ignoreFocusChange = true;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop()");
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy()");

        // A video end is reported here only when the video was still on screen and no end was sent
        // earlier.
        if (videoShown && !onVideoEndAlreadyCalled && bee7VideoUnitInterface != null) {
            bee7VideoUnitInterface.onVideoEnd((videoPlayerInterface != null) ? videoPlayerInterface.getProgress() : 0, false, adUnitId, offer);
        }
        if (!onCloseAlreadyCalled && bee7VideoUnitInterface != null) {
            bee7VideoUnitInterface.onClose(adUnitId, offer, (videoPlayerInterface != null) ? videoPlayerInterface.getProgress() : 0);
        }

        if (bee7VideoUnitInterface != null) {
            bee7VideoUnitInterface.onDestroy(adUnitId);
        }

        // Pending timers are cancelled before the player is destroyed, so no timer calls stopVideo
        // on it afterwards.
        removeVideoBufferTimeout();
        if (videoPlayerInterface != null) {
            videoPlayerInterface.onDestroy();
        }

        if (dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
            dialogSpinnerRedirect.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the video plays and the close icon is still hidden, so the video
        // cannot be skipped before a close is allowed. Once it is allowed, the close is reported
        // before the activity finishes.
        if (endScreenShown || (videoCloseIcon != null && videoCloseIcon.getVisibility() == View.VISIBLE)) {
            if (bee7VideoUnitInterface != null) {
                bee7VideoUnitInterface.onClose(adUnitId, offer, (videoPlayerInterface != null) ? videoPlayerInterface.getProgress() : 0);
                onCloseAlreadyCalled = true;
            }
            super.onBackPressed();
        }
    }

    /**
     * Resumes or pauses playback when the window gains or loses focus. Repeated states and
     * changes while ignoreFocusChange is set are skipped.
     *
     * @param focus whether the window has focus
     */
    void pauseVideo(boolean focus) {
        if (focus == this.focus || ignoreFocusChange) {
            return;
        }

        this.focus = focus;
        if (focus) {
            if (videoShown && videoPlayerInterface != null) {
                // A video that finished while focus was away is reported here, and the end screen
                // follows after the usual delay.
                if (videoPlayerInterface.isFinishedPlaying()) {
                    Logger.debug(TAG, "isFinishedPlaying");
                    if (bee7VideoUnitInterface != null) {
                        bee7VideoUnitInterface.onVideoEnd(videoPlayerInterface.getProgress(), false, adUnitId, offer);
                        onVideoEndAlreadyCalled = true;
                    }
                    hideVideoShowEnd(true);
                } else {
                    Logger.debug(TAG, "videoPlayerInterface onResume");
                    videoPlayerInterface.onResume();
                    // Buffer timers are armed on every resume unless a pair is already pending, so
                    // a player that never starts still ends up showing the close icon and then the
                    // end screen.
                    if (!timeoutDetector) {
                        postVideoBufferTimeout();
                    }
                }
            } else if (videoShown) {
                if (videoPrequalGlobalConfig != null) {
                    Logger.debug(TAG, "videoPlayerInterface onResume 2");
                    videoPlayerInterface = createExoVideoPlayer();
                    videoPlayerInterface.onResume();
                    // Passing false hides the download and close buttons until onProgress or the
                    // timers reveal them, and fades in the video layout that onSurfaceView made
                    // transparent.
                    showVideoLayout(false);
                    if (!timeoutDetector) {
                        postVideoBufferTimeout();
                    }
                }
            }
        } else {
            if (videoPlayerInterface != null) {
                Logger.debug(TAG, "videoPlayerInterface onPause");
                videoPlayerInterface.onPause();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug(TAG, "onWindowFocusChanged: " + hasFocus);
        pauseVideo(hasFocus);
    }

    private VideoPlayerInterface createExoVideoPlayer() {
        // Starts at position 0 and is muted only when a config exists and asks for mute.
        return new ExoVideoPlayer(Bee7VideoUnitActivity.this, offer.getAppOffer().getVideoUrl(), 0, (adUnitConfig != null) && adUnitConfig.isMuteOn(), false, false, new VideoCallbackListener() {

            // Cached per player: the measured width of the progress bar's parent and the bar's
            // layout params, both read lazily on progress ticks.
            float parentWidth = 0;
            ViewGroup.LayoutParams progParam;

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public ViewGroup onSurfaceView(TextureView textureView) {
                Logger.debug(TAG, "onSurfaceView");
                videoFrame.removeAllViews();
                videoFrame.addView(textureView);
                videoLayout.setAlpha(0.0f);
                return videoFrame;
            }

            @Override
            public void onError(String msg, boolean hlsChoosenNotFound) {
                Logger.debug(TAG, "onError " + msg);
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onError(msg, hlsChoosenNotFound, adUnitId, offer, progressOfVideoAlreadyPlayed);
                }
                hideVideoShowEnd(false);
            }

            @Override
            public void onVideoEnd(int videoPosition, boolean userWatchedFullVideo) {
                Logger.debug(TAG, "onVideoEnd " + videoPosition + ", error " + userWatchedFullVideo);
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onVideoEnd(videoPosition, userWatchedFullVideo, adUnitId, offer);
                    onVideoEndAlreadyCalled = true;
                }
                hideVideoShowEnd(true);
            }

            @Override
            public void onVideoStart() {
                Logger.debug(TAG, "onVideoStart");
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onVideoStart(adUnitId, offer);
                }
                showVideoFrame(true);
                removeVideoBufferTimeout();
            }

            @Override
            public void onBuffer(boolean start) {
                Logger.debug(TAG, "onBuffer " + start);
                if (start) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (!timeoutDetector) {
                        postVideoBufferTimeout();
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    removeVideoBufferTimeout();
                }
            }

            @Override
            public void onProgress(long currentPosition, final long duration) {
                if (!videoReplay) {
                    // Config values are in seconds and positions in milliseconds, hence the factor
                    // of 1000. A value of 0 or less, or no config, turns the timed reveal off.
                    if (adUnitConfig != null && adUnitConfig.getDownloadBtnSecs() > 0 && currentPosition >= adUnitConfig.getDownloadBtnSecs() * 1000) {
                        // Fading starts only from GONE. The view is INVISIBLE during the fade and
                        // VISIBLE after it, so later ticks neither restart the fade nor fire
                        // onVideoClickEnabled again.
                        if (videoDownload.getVisibility() == View.GONE) {
                            videoDownload.setVisibility(View.INVISIBLE);
                            Animation alphaAnimation = createAlphaShow(videoDownload);
                            alphaAnimation.setDuration(ANIMATION_DURATION_MEDIUM);
                            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    videoDownload.setVisibility(View.VISIBLE);
                                }
                            });
                            videoDownload.startAnimation(alphaAnimation);
                            if (bee7VideoUnitInterface != null) {
                                bee7VideoUnitInterface.onVideoClickEnabled(adUnitId, offer, adUnitConfig.getDownloadBtnSecs());
                            }
                        }
                    } else {
                        // Before the threshold, or without a positive configured value, the button
                        // stays hidden.
                        if (videoDownload.getVisibility() != View.GONE) {
                            videoDownload.setVisibility(View.GONE);
                        }
                    }

                    // Close-icon handling pauses while stall timers are pending. For example, with
                    // closeBtnSecs 5 the icon starts fading in at the first tick at or after 5000
                    // ms, and showVideoClose reveals it regardless of the position.
                    if (!timeoutDetector) {
                        if ((adUnitConfig != null && adUnitConfig.getCloseBtnSecs() > 0 && currentPosition >= adUnitConfig.getCloseBtnSecs() * 1000) || showVideoClose) {
                            if (videoCloseIcon.getVisibility() == View.GONE) {
                                videoCloseIcon.setVisibility(View.INVISIBLE);
                                Animation alphaAnimation = createAlphaShow(videoCloseIcon);
                                alphaAnimation.setDuration(ANIMATION_DURATION_MEDIUM);
                                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        videoCloseIcon.setVisibility(View.VISIBLE);
                                    }
                                });
                                videoCloseIcon.startAnimation(alphaAnimation);
                            }
                        } else {
                            if (videoCloseIcon.getVisibility() != View.GONE) {
                                videoCloseIcon.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // parentWidth == 0 marks the width as not yet measured, so the read repeats until
                // layout gives a nonzero width.
                if (parentWidth == 0) {
                    LinearLayout parent = (LinearLayout) videoProgressBar.getParent();
                    parentWidth = parent.getWidth();
                }
                if (progParam == null) {
                    progParam = videoProgressBar.getLayoutParams();
                }

                // Remembers the latest positive progress for error reports.
                if (videoPlayerInterface.getProgress() > 0) {
                    progressOfVideoAlreadyPlayed = videoPlayerInterface.getProgress();
                }

                // The bar width grows in proportion to the position. For example, a parent 1000 px
                // wide and a duration of 20000 ms give a step of 0.05 px per ms, so at 8000 ms the
                // bar is 400 px wide.
                float stepSize = parentWidth / duration;
                progParam.width = (int) (currentPosition * stepSize);
                videoProgressBar.setLayoutParams(progParam);
            }

            @Override
            public void onTimeToEndUpdate(long timeToEnd) {

            }
        }, videoPrequalGlobalConfig, new ExoVideoPlayer.GameWallCallback() {
            @Override
            public void refreshGameWall() {
                Logger.debug(TAG, "refreshGameWall");
            }
        });
    }

    /**
     * Arms two timers on bufferHandler. The first shows the close icon after
     * getCloseButtonAfterSecs. The second gives up after that time multiplied by the factor, stops
     * the video and shows the end screen. For example, 5 s with a factor of 2.0 gives 5000 ms and
     * 10000 ms. timeoutDetector stays set until the timers are removed, so callers re-arm only
     * when nothing is pending. Without a video ad unit config no timer is armed.
     */
    private void postVideoBufferTimeout() {
        // The config is read for both delays, so without one no timer is armed and timeoutDetector
        // stays as it was.
        if (adUnitConfig == null) {
            return;
        }
        timeoutDetector = true;
        bufferHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Has an effect only while the video is still shown; it reveals the close icon
                // with the same fade guarded on GONE that onProgress uses.
                if (videoShown) {
                    showVideoClose = true;
                    if (videoCloseIcon.getVisibility() == View.GONE) {
                        videoCloseIcon.setVisibility(View.INVISIBLE);
                        Animation alphaAnimation = createAlphaShow(videoCloseIcon);
                        alphaAnimation.setDuration(ANIMATION_DURATION_MEDIUM);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                videoCloseIcon.setVisibility(View.VISIBLE);
                            }
                        });
                        videoCloseIcon.startAnimation(alphaAnimation);
                    }
                }
            }
        }, adUnitConfig.getCloseButtonAfterSecs() * 1000);

        bufferHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Gives up on a stalled video: it dismisses any spinner, stops the player and
                // shows the end screen without delay.
                if (dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
                    dialogSpinnerRedirect.dismiss();
                }
                if (videoPlayerInterface != null) {
                    videoPlayerInterface.stopVideo();
                }
                if (videoShown) {
                    hideVideoShowEnd(false);
                }
            }
        }, (long) (adUnitConfig.getCloseButtonAfterSecs() * adUnitConfig.getCloseButtonAfterSecsFactor() * 1000));
    }

    /**
     * Clears the flag and every pending message on bufferHandler, which cancels both timers
     * together.
     */
    private void removeVideoBufferTimeout() {
        timeoutDetector = false;
        bufferHandler.removeCallbacksAndMessages(null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void settupContentLayout() {
        videoLayout = (RelativeLayout) this.findViewById(getResources().getIdentifier("bee7_video_unit_video_layout", "id", getPackageName()));
        videoFrame = (FrameLayout) this.findViewById(getResources().getIdentifier("bee7_video_unit_video_frame", "id", getPackageName()));
        progressBar = (ProgressBar) this.findViewById(getResources().getIdentifier("bee7_video_unit_progress_bar", "id", getPackageName()));
        videoMute = (ImageView) this.findViewById(getResources().getIdentifier("bee7_video_unit_video_mute", "id", getPackageName()));
        endLayout = (RelativeLayout) this.findViewById(getResources().getIdentifier("bee7_video_unit_end_layout", "id", getPackageName()));
        offerIcon = (ImageView) this.findViewById(getResources().getIdentifier("bee7_video_unit_offer_icon", "id", getPackageName()));
        TextView offerName = (TextView) this.findViewById(getResources().getIdentifier("bee7_video_unit_offer_name", "id", getPackageName()));
        View replayIcon = this.findViewById(getResources().getIdentifier("bee7_video_unit_replay_icon", "id", getPackageName()));
        closeIcon = this.findViewById(getResources().getIdentifier("bee7_video_unit_close_icon", "id", getPackageName()));
        videoCloseIcon = this.findViewById(getResources().getIdentifier("bee7_video_unit_video_close_icon", "id", getPackageName()));
        ImageView trademarkIcon = (ImageView) this.findViewById(getResources().getIdentifier("bee7_video_unit_trademark_icon", "id", getPackageName()));
        LinearLayout ratingsLayout = (LinearLayout) this.findViewById(getResources().getIdentifier("bee7_video_unit_offer_rating_layout", "id", getPackageName()));
        downloadButton = (LinearLayout) this.findViewById(getResources().getIdentifier("bee7_video_unit_offer_button", "id", getPackageName()));
        backgroundImage = (ImageView) this.findViewById(getResources().getIdentifier("bee7_video_unit_end_layout_background", "id", getPackageName()));
        videoProgressBar = this.findViewById(getResources().getIdentifier("bee7_video_unit_video_progress_bar", "id", getPackageName()));
        videoDownload = (LinearLayout) this.findViewById(getResources().getIdentifier("bee7_video_unit_video_download", "id", getPackageName()));
        videoUnitPopup = (LinearLayout) this.findViewById(getResources().getIdentifier("bee7_video_unit_popup", "id", getPackageName()));

        // The mute icon is drawn dimmed. The video frame stays transparent until onVideoStart
        // fades it in.
        videoMute.setAlpha(0.7f);
        videoFrame.setAlpha(0f);

        // The first icon matches the mute state the player is created with.
        if (adUnitConfig != null && adUnitConfig.isMuteOn()) {
            videoMute.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_icon_sound_off_2", "drawable", getPackageName())));
        } else {
            videoMute.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_icon_sound_on_2", "drawable", getPackageName())));
        }
        offerName.setText(offer.getAppOffer().getLocalizedName());

        // The trademark icon is tinted white, and for the zh_CN locale it is made INVISIBLE, so it
        // keeps its space in the layout.
        trademarkIcon.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        if (shouldHideFooter()) {
            trademarkIcon.setVisibility(View.INVISIBLE);
        }

        setDownloadButtonBg(adUnitConfig);

        // Runs once, after the first measure: the listener removes itself and fits a 16:9 frame
        // inside the layout. For example, a layout of 1920x1000 first gives a height of 1080,
        // which is too tall, so the height becomes 1000 and the width 1777.
        videoLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                videoLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                int w = videoLayout.getWidth();
                int h = (int) (w / 16f * 9f);
                if (h > videoLayout.getHeight()) {
                    h = videoLayout.getHeight();
                    w = (int) (h / 9f * 16f);
                }
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                videoFrame.setLayoutParams(lp);

                // The creative is loaded as a blurred end-screen background at the layout's size.
                // Any exception, such as a malformed URL, is swallowed and the background is left
                // as it is.
                try {
                    URL creativeUrl = new URL(offer.getAppOffer().getCreativeUrl());
                    AssetsManagerSetBitmapTask blurback = new AssetsManagerSetBitmapTask(creativeUrl, Bee7VideoUnitActivity.this) {
                        @Override
                        public void bitmapLoadedPost(Bitmap bitmap) {
                            if (bitmap != null && backgroundImage != null) {
                                backgroundImage.setImageBitmap(bitmap);
                            }
                        }
                    };
                    blurback.setParams(offer.getAppOffer());
                    AssetsManager.getInstance().runBlurryEndScreenTask(blurback, videoLayout.getWidth(), videoLayout.getHeight(), 0.7f, 3);
                } catch (Exception e) {
                }
                // Returning false cancels this draw pass, so the next pass draws with the new
                // frame size.
                return false;
            }
        });

        // Layout-change listeners need API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayoutCallbacks(videoFrame);
        }

        //add rating stars
        {
            // For example, a rating of 3.5 against a minimum of 3.0 gives full = 3 and fraction =
            // 0.5, so the stars are full, full, full, half, empty. Without a config the minimum is
            // 100.0, which hides the stars for any lower rating.
            double currentRatingValue = offer.getAppOffer().getUserRating();
            double minRatingValue = (adUnitConfig != null) ? adUnitConfig.getRatingsMin() : 100.0;
            if (currentRatingValue >= minRatingValue) {
                ImageView ratingIcon;
                int full = (int) currentRatingValue;
                double fraction = currentRatingValue - full;

                for (int i = 0; i < 5; i++) {
                    ratingIcon = new ImageView(this);
                    if (i < full) {
                        ratingIcon.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_star_full", "drawable", getPackageName())));
                    } else if (i == full && fraction > 0) {
                        ratingIcon.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_star_half", "drawable", getPackageName())));
                    } else {
                        ratingIcon.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_star_empty", "drawable", getPackageName())));

                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(getResources().getIdentifier("bee7_video_unit_rating_icon_size", "dimen", getPackageName())), getResources().getDimensionPixelSize(getResources().getIdentifier("bee7_video_unit_rating_icon_size", "dimen", getPackageName())));
                    params.rightMargin = getResources().getDimensionPixelSize(getResources().getIdentifier("bee7_video_unit_rating_spacing", "dimen", getPackageName()));
                    ratingIcon.setLayoutParams(params);
                    ratingsLayout.addView(ratingIcon);
                }
            } else {
                // INVISIBLE rather than GONE keeps the row's space in the layout.
                ratingsLayout.setVisibility(View.INVISIBLE);
            }
        }

        // One dialog instance is shared by both click paths and by onResume, onDestroy and the
        // stall timer.
        dialogSpinnerRedirect = new DialogSpinnerRedirect(Bee7VideoUnitActivity.this);

        videoMute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A true result from toggleSound(false) is taken to mean that sound is now on; any
                // other outcome, including having no player, shows the sound-off icon and reports
                // a mute.
                if (videoPlayerInterface != null && videoPlayerInterface.toggleSound(false)) {
                    Logger.debug(TAG, "toggleSound false");
                    videoMute.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_icon_sound_on_2", "drawable", getPackageName())));
                    if (bee7VideoUnitInterface != null) {
                        bee7VideoUnitInterface.onVideoMute(false, adUnitId, offer);
                    }
                } else {
                    Logger.debug(TAG, "toggleSound true");
                    videoMute.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_icon_sound_off_2", "drawable", getPackageName())));
                    if (bee7VideoUnitInterface != null) {
                        bee7VideoUnitInterface.onVideoMute(true, adUnitId, offer);
                    }
                }
            }
        });

        replayIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replay restarts the same player. Clearing onClickWasTriggered stops onResume
                // from pushing back to the end screen, and showVideoLayout(true) shows both video
                // buttons at once and fades out the end screen.
                if (videoPlayerInterface != null) {
                    videoPlayerInterface.replayVideo();
                }
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onVideoReplay(adUnitId, offer);
                }
                onClickWasTriggered = false;
                videoReplay = true;
                showVideoLayout(videoReplay);
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The close is reported before finish, so onDestroy does not report it again.
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onClose(adUnitId, offer, (videoPlayerInterface != null) ? videoPlayerInterface.getProgress() : 0);
                    onCloseAlreadyCalled = true;
                }
                finish();
            }
        });

        // Each end-screen target tags its own click origin on the offer and then goes through the
        // same onEndScreenClick path.
        offerName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "Offer name click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_OFFER_TEXT);
                onEndScreenClick();
            }
        });

        ratingsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "Ratings click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_OFFER_TEXT);
                onEndScreenClick();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "Download button click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_VIDEO_BTN);
                onEndScreenClick();
            }
        });

        offerIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "Offer icon click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_OFFER_ICON);
                onEndScreenClick();
            }
        });

        // A tap on the popup area is tagged with its own origin, separate from the download button
        // inside it.
        videoUnitPopup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "End layout click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_VIDEO_IMG_BTN);
                onEndScreenClick();
            }
        });

        // Closing during the video reports the current position before finishing.
        videoCloseIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onClose(adUnitId, offer, (videoPlayerInterface != null) ? videoPlayerInterface.getProgress() : 0);
                    onCloseAlreadyCalled = true;
                }
                finish();
            }
        });

        // The in-video download button uses the same origin as the end-screen button but goes
        // through clickOnVideoDownload, which also pauses playback.
        videoDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "video download click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_VIDEO_BTN);
                clickOnVideoDownload();
            }
        });

        // Runs last: the icon loads on a background thread after all listeners are in place.
        setAppOfferIcon();
    }

    private void setDownloadButtonBg(final PublisherConfiguration.VideoAdUnitConfig config) {
        // Without UI parameters both buttons keep their layout defaults.
        if (config == null || config.getDownloadButtonUiParameters() == null) {
            return;
        }
        Logger.debug(TAG, "setDownloadButtonBg");

        PublisherConfiguration.VideoAdUnitConfig.DownloadButtonUiParameters downloadButtonUiParameters = config.getDownloadButtonUiParameters();

        final int[] colors = {downloadButtonUiParameters.getStartColor(), downloadButtonUiParameters.getEndColor()};
        // Corner radius converted from dp to px; for example, 8 dp at density 2.0 gives 16 px. The
        // stroke width is converted the same way.
        final float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, downloadButtonUiParameters.getCornerRadius(), getResources().getDisplayMetrics());

        GradientDrawable gradientDrawableDialog = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawableDialog.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, downloadButtonUiParameters.getStrokeWidth(), getResources().getDisplayMetrics()), downloadButtonUiParameters.getStrokeColor());
        gradientDrawableDialog.setCornerRadius(radius);

        // A second drawable with the same colors, because a Drawable keeps one set of bounds and
        // one callback and cannot serve two views.
        final int[] buttonColors = {downloadButtonUiParameters.getStartColor(), downloadButtonUiParameters.getEndColor()};
        GradientDrawable gradientDrawableButton = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonColors);
        gradientDrawableButton.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, downloadButtonUiParameters.getStrokeWidth(), getResources().getDisplayMetrics()), downloadButtonUiParameters.getStrokeColor());
        gradientDrawableButton.setCornerRadius(radius);
        // setBackground needs API 16; older devices use the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            downloadButton.setBackground(gradientDrawableDialog);
            videoDownload.setBackground(gradientDrawableButton);
        } else {
            downloadButton.setBackgroundDrawable(gradientDrawableDialog);
            videoDownload.setBackgroundDrawable(gradientDrawableButton);
        }
        ImageView videoDownloadIcon = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_video_download_icon", "id", getPackageName()));
        ImageView downloadButtonIcon = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_offer_button_icon", "id", getPackageName()));
        // The overlay color tints the icons and the text of both buttons.
        videoDownloadIcon.setColorFilter(downloadButtonUiParameters.getOverlayColor());
        downloadButtonIcon.setColorFilter(downloadButtonUiParameters.getOverlayColor());
        TextView videoDownloadText = (TextView) findViewById(getResources().getIdentifier("bee7_video_unit_video_download_text", "id", getPackageName()));
        TextView downloadButtonText = (TextView) findViewById(getResources().getIdentifier("bee7_video_unit_offer_button_text", "id", getPackageName()));
        videoDownloadText.setTextColor(downloadButtonUiParameters.getOverlayColor());
        downloadButtonText.setTextColor(downloadButtonUiParameters.getOverlayColor());
    }


    private void clickOnVideoDownload() {
        // Needs both the listener and a player. Unlike onEndScreenClick it does not set
        // onClickWasTriggered, so on return onResume only dismisses the spinner and focus resumes
        // playback.
        if (bee7VideoUnitInterface != null && videoPlayerInterface != null) {
            Logger.debug(TAG, "bee7VideoUnitInterface clickOnVideoDownload");
            if (dialogSpinnerRedirect != null) {
                Logger.debug(TAG, "dialogSpinnerRedirect show()");
                dialogSpinnerRedirect.show();
            }

            if (videoPlayerInterface != null) {
                videoPlayerInterface.onPause();
            }

            // The callable is the listener's way to dismiss the spinner once its redirect work is
            // done.
            bee7VideoUnitInterface.onVideoScreenClick(adUnitId, offer, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
                        dialogSpinnerRedirect.dismiss();
                    }
                    return null;
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setLayoutCallbacks(final View view) {
        // Any layout change of the frame re-enables focus handling, as onResume does.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ignoreFocusChange = false;
            }
        });

        final ViewTreeObserver vto = view.getViewTreeObserver();
        // Each global layout pass re-checks window focus through the decor view. pauseVideo
        // ignores an unchanged state, so repeated passes cost nothing.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                pauseVideo(getWindow().getDecorView().hasWindowFocus());
            }
        });
    }

    private void setAppOfferIcon() {
        // The icon view is required because the background thread posts into it.
        if (offerIcon == null) {
            throw new IllegalStateException("GameWallUnit icon view or spinner view must not be null!");
        }
        final float density = getResources().getDisplayMetrics().density;
        // Converts density to dpi against the 160 dpi baseline; for example, density 2.0 gives
        // 320.
        final int densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
        // Bound to the main looper, so its posts touch views on the UI thread.
        final Handler handler = new Handler(getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final AppOffer.IconUrlSize iconSize = AppOffer.IconUrlSize.LARGE;
                final URL iconUrl = offer.getAppOffer().getIconUrl(iconSize);

                // With no icon URL the offer's default icon is set on the UI thread and nothing is
                // downloaded.
                if (iconUrl == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            offer.getAppOffer().getDefaultIconBitmap(Bee7VideoUnitActivity.this, iconSize, new AppOfferDefaultIconListener() {
                                @Override
                                public void onDefaultIcon(Bitmap icon) {
                                    offerIcon.setImageBitmap(icon);
                                }
                            });
                        }
                    });
                    return;
                }

                File iconCacheDir = new File(getCacheDir(), CACHE_LOCAL_DIR);
                if (!iconCacheDir.exists()) {
                    iconCacheDir.mkdirs();
                }
                String fileHash = IconDrawableHelper.md5(iconUrl.toString());
                File iconFile = new File(iconCacheDir, fileHash);
                byte[] iconBytes = IconDrawableHelper.readFromDisk(iconFile);
                // A cached file is decoded first. A null bitmap or a decode failure deletes the
                // file so the download below replaces it; an OutOfMemoryError keeps the file and
                // only logs.
                if (iconBytes != null) {
                    try {
                        final Bitmap icon = IconDrawableHelper.makeBitmap(iconBytes, densityDpi, Bee7VideoUnitActivity.this);
                        if (icon != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    offerIcon.setImageBitmap(icon);
                                }
                            });
                            return;
                        } else {
                            IconDrawableHelper.deleteFromDisk(iconCacheDir, iconUrl);
                        }
                    } catch (OutOfMemoryError e) {
                        Logger.debug(TAG, e, "Failed to get bitmap ", iconUrl);
                    } catch (Throwable t) {
                        Logger.debug(TAG, t, "Failed to get bitmap ", iconUrl);
                        IconDrawableHelper.deleteFromDisk(iconCacheDir, iconUrl);
                    }
                }

                Logger.debug(TAG, "Downloading icon started: ", iconUrl);
                // On a cache miss or a bad cache entry the icon is downloaded and stored. If it
                // cannot be decoded or downloaded, the default icon is used.
                iconBytes = IconDrawableHelper.download(iconUrl);
                if (iconBytes != null) {
                    IconDrawableHelper.storeToDisk(iconCacheDir, iconBytes, iconUrl);
                    final Bitmap icon = IconDrawableHelper.makeBitmap(iconBytes, densityDpi, Bee7VideoUnitActivity.this);
                    if (icon != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                offerIcon.setImageBitmap(icon);
                            }
                        });
                        return;
                    }
                } else {
                    Logger.debug(TAG, "Can't get icon ", iconUrl);
                }
                // Fallback reached when neither the cache nor the download produced a bitmap.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        offer.getAppOffer().getDefaultIconBitmap(Bee7VideoUnitActivity.this, iconSize, new AppOfferDefaultIconListener() {
                            @Override
                            public void onDefaultIcon(Bitmap icon) {
                                offerIcon.setImageBitmap(icon);
                            }
                        });
                    }
                });
            }
        });
        thread.start();
    }

    private void onEndScreenClick() {
        // A spinner covers the redirect until the listener calls the callable. onClickWasTriggered
        // is set only when the listener exists, so onResume can move to the end screen if the
        // spinner is still up on return.
        if (bee7VideoUnitInterface != null) {
            if (dialogSpinnerRedirect != null) {
                Logger.debug(TAG, "dialogSpinnerRedirect show()");
                dialogSpinnerRedirect.show();
            }

            bee7VideoUnitInterface.onEndScreenClick(adUnitId, offer, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Logger.debug(TAG, "bee7VideoUnitInterface onEndScreenClick callable");
                    if (dialogSpinnerRedirect != null) {
                        dialogSpinnerRedirect.dismiss();
                        Logger.debug(TAG, "dialogSpinnerRedirect hide()");
                    }
                    return null;
                }
            });
            onClickWasTriggered = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showVideoLayout(boolean show) {
        // Clears the hide guard so a later end or error can show the end screen again. Passing
        // true, as replay does, shows both video buttons at once, while false hides them.
        videoHideAllreadyCalled = false;
        if (show) {
            videoDownload.setVisibility(View.VISIBLE);
            videoCloseIcon.setVisibility(View.VISIBLE);
        } else {
            videoDownload.setVisibility(View.GONE);
            videoCloseIcon.setVisibility(View.GONE);
        }
        Logger.debug(TAG, "showVideoLayout()");
        // Fades in only a transparent layout and marks the video as shown when the fade starts.
        if (videoLayout != null && videoLayout.getAlpha() <= 0) {
            Animation alphaAnimation = createAlphaShow(videoLayout);
            alphaAnimation.setDuration(ANIMATION_DURATION_MEDIUM);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (videoLayout != null) {
                        videoLayout.setAlpha(0f);
                        videoLayout.setVisibility(View.VISIBLE);
                    }
                    videoShown = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            videoLayout.startAnimation(alphaAnimation);
        }
        // Fades out the end screen only when it is actually showing, and marks it hidden as the
        // fade begins.
        if (endLayout != null && endLayout.getAlpha() > 0 && endLayout.getVisibility() == View.VISIBLE) {
            Animation alphaAnimation = createAlphaHide(endLayout);
            alphaAnimation.setDuration(ANIMATION_DURATION_MEDIUM);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    endScreenShown = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (endLayout != null) {
                        endLayout.setVisibility(View.GONE);
                    }
                }
            });
            endLayout.startAnimation(alphaAnimation);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showVideoFrame(boolean show) {
        if (show) {
            if (videoFrame != null && videoFrame.getAlpha() <= 0) {
                Animation alphaAnimation = createAlphaShow(videoFrame);
                alphaAnimation.setDuration(ANIMATION_DURATION_SHORT);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (videoFrame != null) {
                            videoFrame.setAlpha(0f);
                            videoFrame.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                videoFrame.startAnimation(alphaAnimation);
            }
        } else {
            if (videoFrame != null && videoFrame.getAlpha() > 0) {
                Animation alphaAnimation = createAlphaHide(videoFrame);
                alphaAnimation.setDuration(ANIMATION_DURATION_SHORT);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (videoFrame != null) {
                            videoFrame.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                videoFrame.startAnimation(alphaAnimation);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void hideVideoShowEnd(boolean enableDelay) {
        // Acts once until showVideoLayout resets the guard, so an error followed by a timer, or an
        // end followed by onResume, does not start a second cross-fade.
        if (videoHideAllreadyCalled) {
            return;
        }
        videoHideAllreadyCalled = true;
        timeoutDetector = false;
        // Cancels both stall timers. The delayed post below uses its own Handler, so this cancel
        // does not remove it.
        bufferHandler.removeCallbacksAndMessages(null);

        Logger.debug(TAG, "hideVideoShowEnd(), enableDelay " + enableDelay);
        // For example, with enableDelay true the cross-fade starts 850 ms later; with false it
        // starts on the next loop pass.
        long delay = enableDelay ? ANIMATION_AFTER_VIDEO_END : 0;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The end layout is made INVISIBLE first, and the animation start turns it VISIBLE
                // at alpha 0, so it never flashes at full opacity.
                endLayout.setVisibility(View.INVISIBLE);

                Animation alphaAnimationLayout = createAlphaShow(endLayout);
                alphaAnimationLayout.setDuration(ANIMATION_DURATION_LONG);
                alphaAnimationLayout.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (endLayout != null) {
                            endLayout.setVisibility(View.VISIBLE);
                            endLayout.setAlpha(0f);
                        }
                        endScreenShown = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The video frame fades out only after the end screen is fully shown.
                        showVideoFrame(false);
                    }
                });
                endLayout.startAnimation(alphaAnimationLayout);

                Animation alphaAnimation = createAlphaHide(videoLayout);
                alphaAnimation.setDuration(ANIMATION_DURATION_LONG);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // videoShown drops as the fade begins, which stops the timers, onPause and
                        // onDestroy from treating the video as still playing.
                        videoShown = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (videoLayout != null) {
                            videoLayout.setVisibility(View.GONE);
                            // Resets the progress bar to zero width so a replay starts with an
                            // empty bar.
                            videoProgressBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
                        }
                        System.gc();
                    }
                });
                videoLayout.startAnimation(alphaAnimation);
            }
        }, delay);
    }

    /**
     * Fades from opaque to transparent; createAlphaShow fades the other way, and both use
     * AlphaTransformAnimation.
     */
    public Animation createAlphaHide(View view) {
        return new AlphaTransformAnimation(view, 1f, 0f);
    }

    public Animation createAlphaShow(View view) {
        return new AlphaTransformAnimation(view, 0f, 1f);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupMainWindowDisplayMode() {
        // The listener applies the flags again whenever the system UI visibility changes, for
        // example when a swipe reveals the bars.
        setSystemUiVisibilityMode().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });
    }

    private View setSystemUiVisibilityMode() {
        View v = getWindow().getDecorView();
        // API 19 and above get sticky immersive fullscreen; API 14 to 18 get low-profile dimming;
        // older versions keep the default. The decor view is returned so the caller can attach the
        // listener.
        if (Build.VERSION.SDK_INT >= 19) {
            int mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            v.setSystemUiVisibility(mode);
        } else if (Build.VERSION.SDK_INT >= 14) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        return v;
    }

    private boolean shouldHideFooter() {
        // True only for the zh_CN locale, compared case-insensitively. Any exception while reading
        // the codes gives false.
        try {
            return ("zh_CN".equalsIgnoreCase(Utils.getLanguageCode() + "_" + Utils.getCountryCode()));
        } catch (Exception e) {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AlphaTransformAnimation extends Animation {

        private View view;
        private float fromAlpha;
        private float toAlpha;

        public AlphaTransformAnimation(View view, float fromAlpha, float toAlpha) {
            super();
            this.view = view;
            this.fromAlpha = fromAlpha;
            this.toAlpha = toAlpha;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // An interpolated time above 1 is treated as 0, which sets the view back to fromAlpha.
            if (interpolatedTime > 1) {
                interpolatedTime = 0;
            }
            float value = fromAlpha + (toAlpha - fromAlpha) * interpolatedTime;
            view.setAlpha(value);
        }
    }

    /**
     * Events the activity sends to its manager; every method carries the ad unit id, and the
     * positions are player progress values.
     */
    public interface Bee7VideoUnitInterface {

        void onResume(String adUnitId);

        void onPause(int videoPosition, String adUnitId, AppOfferWithResult offer);

        void onDestroy(String adUnitId);

        void onVideoStart(String adUnitId, AppOfferWithResult offer);

        void onVideoEnd(int videoPosition, boolean userWatchedFullVideo, String adUnitId, AppOfferWithResult offer);

        void onVideoReplay(String adUnitId, AppOfferWithResult offer);

        void onVideoMute(boolean mute, String adUnitId, AppOfferWithResult offer);

        /**
         * The activity shows a spinner before this call, and the callable dismisses it.
         */
        void onVideoScreenClick(String adUnitId, AppOfferWithResult offer, Callable<Void> callable);

        void onEndScreenClick(String adUnitId, AppOfferWithResult offer, Callable<Void> callable);

        void onClose(String adUnitId, AppOfferWithResult offer, int videoPosition);

        /**
         * videoPosition is the last positive progress seen, not the player's position at the time
         * of the error.
         */
        void onError(String error, boolean hlsChoosenNotFound, String adUnitId, AppOfferWithResult offer, int videoPosition);

        /**
         * The activity passes the configured download-button seconds here, not the current
         * playback position.
         */
        void onVideoClickEnabled(String adUnitId, AppOfferWithResult offer, int position);
    }

}
