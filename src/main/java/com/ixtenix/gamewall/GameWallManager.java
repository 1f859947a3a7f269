/*
 * Runs a game wall screen: it keeps parsed grid data and configuration, builds a GWView with
 * header, notch fill and ad banner slot, and shows it either in a full-screen immersive dialog or
 * laid over the activity's content. Data comes in through updateGrid, updateMinigames, updateAds
 * and setNativeAdLoaded, and each of these ends in checkState, which tells the host only when
 * availability flips. Every parsed grid JSON is saved under the "grid" preference and read back in
 * the constructor, so cached data can make the wall available before any network update. The
 * newest instance, the host interface and the dialog live in static fields, which lets
 * openMiniGame work without a reference. Main-activity lifecycle events then resume, pause,
 * rebuild or release the view controller.
 */
package com.ixtenix.gamewall;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsInfo;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamewall.configuration.GWConfiguration;
import com.ixtenix.gamewall.configuration.GWConfigurationParser;
import com.ixtenix.gamewall.configuration.UnitConfiguration;
import com.ixtenix.gamewall.data.GWAppData;
import com.ixtenix.gamewall.data.GWData;
import com.ixtenix.gamewall.data.GWDataParser;
import com.ixtenix.gamewall.data.GWOfferData;
import com.ixtenix.gamewall.data.GWRewardData;
import com.ixtenix.gamewall.ui.GWView;
import com.ixtenix.gamewall.ui.controllers.GWViewController;
import com.ixtenix.gamewall.ui.dialogs.GWDialogNoInternet;
import com.ixtenix.gamewall.ui.dialogs.GWDialogSpinner;
import com.ixtenix.gamewall.utils.CommonUtils;
import com.ixtenix.gamewall.utils.EventHelper;
import com.ixtenix.gamewall.utils.OutlineTextView;
import com.ixtenix.gamewall.utils.SoundPoolManager;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the EventBus for main-activity lifecycle ids; onEvent at the end dispatches
 * them.
 */
public class GameWallManager implements EventListener {

    private static final String TAG = GameWallManager.class.getSimpleName();

    /**
     * Newest constructed instance; the static openMiniGame reaches showDialogSpinner through it,
     * so it needs at least one manager to have been built.
     */
    public static GameWallManager manager;

    /**
     * Static, so the interface passed to the latest constructor replaces the one held by every
     * earlier instance.
     */
    private static GameWallInterface gameWallInterface;
    /**
     * Set by showInDialog and reset to null only in hide; a dismiss from elsewhere leaves it set,
     * so a non-null value means the wall was opened in dialog mode since the last hide.
     */
    private static Dialog dialog;

    /**
     * Root of the wall currently shown, or null when hidden; isGwVisible only tests this field.
     */
    private GWView constraintLayout;

    /**
     * Replaced each time prepareLayout runs, so it always belongs to the newest root view.
     */
    private GWViewController gwViewController;
    private GWDialogNoInternet gwDialogNoInternet;
    private GWDialogSpinner dialogSpinner;

    private GWDataParser gwDataParser;
    private GWConfigurationParser gwConfigurationParser;

    private Activity activity;
    private GameWallAdInterface gameWallAdInterface;
    /**
     * True whenever the enable_new_gw resource flag is set, otherwise whatever the current
     * configuration says.
     */
    private boolean isGwEnabled;
    /**
     * Last availability reported to the host; it starts false, so the first report is sent only
     * once data makes the wall available.
     */
    private boolean gwAvailable;

    private GWConfiguration gwConfiguration;
    private GWData gwData;

    /**
     * Set by openMiniGame and cleared when the wall is shown again; while set, checkScrollRestore
     * keeps the saved list scroll offset, so coming back from a mini game returns to the same list
     * position.
     */
    private static boolean miniGameOpening;

    /**
     * These three views come from the header of the newest layout and are read again by the banner
     * layout listener and onEvent.
     */
    private FrameLayout notchPlaceholder;
    private ImageView notchFill;
    private FrameLayout bannerContainer;

    /**
     * Order matters: activity and the host interface are assigned before checkGridSharedPref,
     * because the cached grid is parsed against the activity and a reward entry reports to the
     * host. The cache is loaded before the enable flag is worked out, so the cached configuration
     * decides isGwEnabled.
     */
    public GameWallManager(Activity activity, GameWallInterface gameWallInterface, BigQueryTracker bigQueryTracker) {
        this.activity = activity;
        this.gameWallInterface = gameWallInterface;
        // A manager built before this one (e.g. for a recreated activity) stops listening, since
        // the statics now belong to this one.
        if (manager != null && EventBus.getInstance() != null) {
            // These ids are the same five that this constructor registers at its end, and the old
            // instance is read before manager is overwritten below.
            for (int id : new int[] {CommonEvents.MAIN_ACTIVITY_ON_RESUME, CommonEvents.MAIN_ACTIVITY_ON_PAUSE_UNDER_SOFT_PAUSE,
                    CommonEvents.MAIN_ACTIVITY_ON_PAUSE, CommonEvents.MAIN_ACTIVITY_ON_DESTROY, CommonEvents.MAIN_ACTIVITY_ON_CONFIGURATION_CHANGE}) {
                EventBus.getInstance().removeListener(id, manager);
            }
        }
        // Assigning through this still sets the static field shared by all instances.
        this.manager = this;
        gwDataParser = new GWDataParser();
        gwConfigurationParser = new GWConfigurationParser();
        // Empty defaults, so the wall counts as unavailable until cached or network data says
        // otherwise.
        gwAvailable = false;
        gwConfiguration = new GWConfiguration();
        gwData = new GWData();
        // Restores the last saved grid, which can replace both gwData and gwConfiguration.
        checkGridSharedPref();
        if (activity.getResources().getBoolean(R.bool.enable_new_gw)) {
            isGwEnabled = true;
        } else {
            isGwEnabled = gwConfiguration.isGwEnabled();
        }
        EventHelper.init(bigQueryTracker, activity);
        SoundPoolManager.initialize(activity);
        // With no bus instance the manager still works but gets no lifecycle callbacks.
        if (EventBus.getInstance() != null) {
            EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, this);
            EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE_UNDER_SOFT_PAUSE, this);
            EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE, this);
            EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
            EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_CONFIGURATION_CHANGE, this);
        }
    }

    /**
     * Only reached while the wall is visible. Children are dropped first; in activity mode the old
     * root is taken out of its parent, because addContentView below would otherwise stack a second
     * wall over it, while in dialog mode setContentView simply replaces the content.
     */
    private void onConfigurationChange() {
        Logger.debug(TAG, "onConfiguration change called");
        constraintLayout.removeAllViews();
        if (dialog == null) {
            ((ViewGroup) constraintLayout.getParent()).removeView(constraintLayout);
        }
        constraintLayout = prepareLayout();

        if (dialog != null) {
            dialog.setContentView(constraintLayout);
        } else {
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            activity.getWindow().addContentView(constraintLayout, layout);
        }
    }

    /**
     * Reports the current availability, then starts loading any ads the layout plan asks for.
     */
    public void start() {
        checkState();
        startLoadingAd();
    }

    private void checkState() {
        // Example: enabled with data gives true; if the last report was false the host hears true
        // once, and later calls that give true again stay silent.
        boolean available = isGwEnabled() && gwData.isDataAvailable();
        if (available != gwAvailable) {
            gwAvailable = available;
            if (gameWallInterface != null) {
                gameWallInterface.onGameWallAvailable(gwAvailable);
            }
        }
    }

    /**
     * Static entry for a mini game tap. Without a dialog (activity mode) a spinner is shown while
     * the host opens the game; in dialog mode the dialog is dismissed after the hand-off instead.
     */
    public static void openMiniGame(final String activeMiniGame) {
        miniGameOpening = true;
        if (dialog == null) {
            manager.showDialogSpinner();
        }

        gameWallInterface.onMiniGameClick(activeMiniGame);
        EventHelper.onClose("minigame");

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Handles network grid data: it parses data, saving the JSON, then configuration flagged as
     * coming from the network. It then works out the enable flag again, adds a reward entry if
     * needed and restarts ad loading, since the unit plan may have changed.
     */
    private void initialize(final JSONObject jsonObject) {
        gwData = parseGWData(jsonObject);
        gwConfiguration = parseGWConfiguration(jsonObject, true);

        if (activity.getResources().getBoolean(R.bool.enable_new_gw)) {
            isGwEnabled = true;
        } else {
            isGwEnabled = gwConfiguration.isGwEnabled();
        }
        if (gwConfiguration.isRewardEnabled() && !checkIfRewardExist()) {
            gwData.getGwMiniGamesList().add(generateRewardData());
        }
        startLoadingAd();
    }

    /**
     * A null data object or a null list counts as having no reward; otherwise any GWRewardData
     * element in the list counts.
     */
    private boolean checkIfRewardExist() {
        if (gwData != null && gwData.getGwMiniGamesList() != null) {
            for (int i = 0; i < gwData.getGwMiniGamesList().size(); i++) {
                if (gwData.getGwMiniGamesList().get(i) instanceof GWRewardData) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the synthetic reward entry with fixed id, app id and name "reward" and the configured
     * interval as remaining time. checkAndSetActive decides whether it is active, and the host is
     * told at once.
     */
    private GWRewardData generateRewardData() {
        GWRewardData gwRewardData = new GWRewardData();
        gwRewardData.setId("reward");
        gwRewardData.setAppId("reward");
        gwRewardData.setName("reward");
        gwRewardData.setReward(true);
        gwRewardData.setRemainingTime(gwConfiguration.getRewardInterval());
        gwRewardData.checkAndSetActive(activity);
        gameWallInterface.onRewardActive(gwRewardData.isActive());
        return gwRewardData;
    }

    public void setGameWallAdInterface(GameWallAdInterface gameWallAdInterface) {
        this.gameWallAdInterface = gameWallAdInterface;
    }

    /**
     * Resets the list scroll position unless the last exit was into a mini game, then builds a
     * non-cancelable immersive dialog that routes back presses to this manager.
     */
    public void showInDialog(Activity activity) {
        Logger.debug(TAG, "Show in dialog called");

        checkScrollRestore();

        miniGameOpening = false;
        this.activity = activity;
        dialog = new ImmersiveDialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                GameWallManager.this.onBackPressed();
            }


            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                // When the dialog gains focus it copies the owner activity's system UI visibility
                // flags, so the dialog keeps the same system bar state as the activity; these
                // flags are used only from KitKat on.
                if (hasFocus && getOwnerActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            getOwnerActivity().getWindow().getDecorView().getSystemUiVisibility());
                }
            }
        };

        // The session counter goes up only while fresh load is set and it has not passed the
        // boarding-video session. Example: with a limit of 2 it goes 0→1, 1→2, 2→3 and then stays
        // at 3.
        if (CommonUtils.isFreshLoad(activity) && CommonUtils.getGameWallSessionCounter(activity) <= gwConfiguration.getBoardingVideoUnitSession()) {
            CommonUtils.setGameWallSessionCounter(activity, CommonUtils.getGameWallSessionCounter(activity) + 1);
        }

        constraintLayout = prepareLayout();
        dialog.setContentView(constraintLayout);
        dialog.setOwnerActivity(activity);
        dialog.setCancelable(false);
        // Only a dismiss of the current dialog clears the root, so a late dismiss of an older
        // dialog cannot hide a newer layout; the dialog field itself stays set until hide.
        dialog.setOnDismissListener(dismissed -> {
            if (dismissed == dialog) {
                constraintLayout = null;
            }
        });
        dialog.show();
        EventHelper.onOpen();
    }

    /**
     * Same setup as showInDialog, but the root is added over the activity content at full size,
     * and nothing removes it from the window except hide or a configuration change.
     */
    public void showInActivity(Activity activity) {
        Logger.debug(TAG, "Show in activity called");

        checkScrollRestore();

        miniGameOpening = false;
        this.activity = activity;

        if (CommonUtils.isFreshLoad(activity) && CommonUtils.getGameWallSessionCounter(activity) <= gwConfiguration.getBoardingVideoUnitSession()) {
            CommonUtils.setGameWallSessionCounter(activity, CommonUtils.getGameWallSessionCounter(activity) + 1);
        }

        constraintLayout = prepareLayout();

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        activity.getWindow().addContentView(constraintLayout, layout);

        EventHelper.onOpen();
    }

    /**
     * The spinner is always dismissed and onGameWallClose is always sent. Closing the native ad,
     * releasing the video player and reloading ads happen only if a dialog or root view was
     * actually hidden.
     */
    public void hide() {
        hideDialogSpinner();
        boolean isHide = false;

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            constraintLayout = null;
            isHide = true;
        } else if (constraintLayout != null) {
            // In activity mode the root is emptied and set to GONE but stays attached to the
            // window.
            constraintLayout.removeAllViews();
            constraintLayout.setVisibility(View.GONE);
            constraintLayout = null;
            isHide = true;
        }

        if (isHide) {
            gameWallInterface.closeNativeAd();
            if (gwViewController != null) {
                gwViewController.releaseVideoUnitPlayer();
            }
            startLoadingAd();
        }
        gameWallInterface.onGameWallClose();
    }

    /**
     * At most one spinner exists; calls made while one is showing do nothing.
     */
    public void showDialogSpinner() {
        if (dialogSpinner == null) {
            dialogSpinner = new GWDialogSpinner(activity);
            dialogSpinner.show();
        }
    }

    /**
     * Clearing the field lets the next showDialogSpinner build a new spinner.
     */
    public void hideDialogSpinner() {
        if (dialogSpinner != null) {
            dialogSpinner.dismiss();
            dialogSpinner = null;
        }
    }

    /**
     * Builds a complete wall: a new controller, then the units, then the header placed with a
     * ConstraintSet. The padding factor and obstruction size are stored in the configuration
     * before the controller inserts units. The set is cloned after units and header are added, so
     * the unit ids looked up below already exist in the root.
     */
    private GWView prepareLayout() {
        Logger.debug(TAG, "Preparing layout...");
        GWView rootConstraintLayout = new GWView(activity);
        rootConstraintLayout.setId(R.id.constraint_gamewall_main);

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        gwViewController = new GWViewController(activity, gwData, gwConfiguration, gameWallInterface, rootConstraintLayout);

        // The host's own banner is hidden here and shown again inside the wall's bannerContainer
        // further down.
        if (gwConfiguration.isShowAdBanner()) {
            gameWallInterface.hideGameWallAdBanner();
        }

        setPaddingScaleFactor();
        checkForDisplayObstruction();
        gwViewController.insertGameWallUnits(rootConstraintLayout);

        View header = inflater.inflate(R.layout.gw_header, rootConstraintLayout, false);
        header.setId(R.id.constraint_gamewall_header);
        rootConstraintLayout.addView(header);

        ImageView headerClose = (ImageView) header.findViewById(R.id.button_header_close);
        OutlineTextView headerTitle = (OutlineTextView) header.findViewById(R.id.textview_header_title);
        ConstraintLayout headerFill = (ConstraintLayout) header.findViewById(R.id.constraint_header_fill);

        notchPlaceholder = (FrameLayout) header.findViewById(R.id.linearlayout_notch_holder);
        notchFill = (ImageView) header.findViewById(R.id.imageview_header_notch);
        bannerContainer = (FrameLayout) header.findViewById(R.id.main_banner_view);

        // Each time the banner container's layout changes, content padding and the notch image are
        // adjusted to its new height.
        bannerContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            Logger.debug(TAG, "AD Banner is changing content");
            gwViewController.adjustContentPadding(v.getHeight());
            adjustImagePositionOnBannerShow(v.getHeight());
        });

        ConstraintSet set = new ConstraintSet();
        set.clone(rootConstraintLayout);
        set.connect(header.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        set.connect(header.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        set.connect(header.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);

        header.setOnClickListener(view -> {
            // Empty on click to avoid pass-through of click events
        });

        // With a notch or cutout, the banner is pushed down by the obstruction size and the notch
        // fill covers that strip, either as a shifted image or as a solid block in the header
        // notch color.
        if (gwConfiguration.getObstructionSize() > 0) {
            notchPlaceholder.setVisibility(View.VISIBLE);
            notchFill.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerContainer.getLayoutParams();
            params.setMargins(0, gwConfiguration.getObstructionSize(), 0, 0);
            bannerContainer.setLayoutParams(params);

            if (activity.getResources().getBoolean(R.bool.use_image_as_notch_fill)) {
                // Example: a 96 px image height at 320 dpi converts to 48, and with a 60
                // obstruction size the image gets a top margin of -108.
                int imageHeight = (int) convertPixelsToDp(notchFill.getLayoutParams().height, activity) + gwConfiguration.getObstructionSize();
                FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) notchFill.getLayoutParams();
                imageParams.setMargins(0, -imageHeight, 0, 0);
                notchFill.setLayoutParams(imageParams);
            } else {
                notchFill.setImageDrawable(null);
                notchFill.getLayoutParams().height = gwConfiguration.getObstructionSize();
                notchFill.setBackgroundColor(activity.getResources().getColor(R.color.gw_header_notch_color));
            }
        }

        if (gwConfiguration.isShowAdBanner()) {
            notchPlaceholder.setVisibility(View.VISIBLE);
            gameWallInterface.showGameWallAdBanner(bannerContainer);
        }

        // When the title is not centered, it ends at the close button's start and is padded by the
        // button size, so the text does not run under the button.
        if (!activity.getResources().getBoolean(R.bool.header_text_center)) {
            headerTitle.setPadding(0, 0, CommonUtils.calculateHeaderCloseSize(activity), 0);
            set.connect(headerTitle.getId(), ConstraintSet.END, headerClose.getId(), ConstraintSet.START);
        }

        // Without a rounded header, content starts below the header: the video area when video is
        // locked to the top and the device is online, otherwise the scroll view.
        if (!rootConstraintLayout.getResources().getBoolean(R.bool.rounded_header)) {
            if (gwConfiguration.isVideoLockTop() && CommonUtils.isOnline(rootConstraintLayout.getContext())) {
                set.connect(rootConstraintLayout.findViewById(R.id.linear_gamewall_videoplace).getId(), ConstraintSet.TOP, header.getId(), ConstraintSet.BOTTOM);
            } else {
                set.connect(rootConstraintLayout.findViewById(R.id.nestedscroll_gamewall_main).getId(), ConstraintSet.TOP, header.getId(), ConstraintSet.BOTTOM);
            }
        }

        set.applyTo(rootConstraintLayout);

        headerTitle.setTypeface(CommonUtils.getFont(activity, true));
        headerTitle.setIncludeFontPadding(activity.getResources().getBoolean(R.bool.button_font_padding));

        ConstraintLayout.LayoutParams headerLayoutParams = (ConstraintLayout.LayoutParams) headerFill.getLayoutParams();
        // Header height is the gw_header_height dimension run through the shared scaling helper.
        headerLayoutParams.height = CommonUtils.calculateScaledSize(activity, (int) activity.getResources().getDimension(R.dimen.gw_header_height));
        headerFill.setLayoutParams(headerLayoutParams);

        headerClose.getLayoutParams().width = CommonUtils.calculateHeaderCloseSize(activity);
        headerClose.getLayoutParams().height = CommonUtils.calculateHeaderCloseSize(activity);
        headerClose.invalidate();
        headerClose.setSoundEffectsEnabled(false);
        // The button disables itself so repeated taps are ignored. It marks the next open as a
        // fresh load and logs a "close" event; only in dialog mode does it dismiss anything
        // itself.
        headerClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                headerClose.setEnabled(false);
                gameWallInterface.onGameWallWillClose();
                CommonUtils.setFreshLoad(activity, true);
                EventHelper.onClose("close");
                if (activity.getResources().getBoolean(R.bool.enable_sound_effects)) {
                    SoundPoolManager.getInstance().playClickSound();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        // Centered titles drop their margins and use center gravity instead of the end constraint
        // applied above.
        if (activity.getResources().getBoolean(R.bool.header_text_center)) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) headerTitle.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            headerTitle.setLayoutParams(params);
            headerTitle.setGravity(Gravity.CENTER);
        }

        return rootConstraintLayout;
    }

    /**
     * Divides by densityDpi/160. Example: 96 px at 320 dpi gives 96 / 2 = 48.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Does nothing while disabled. A native ad is requested when a video unit plans one, and other
     * ads are requested only when an ad interface is set and some unit plans AD.
     */
    public void startLoadingAd() {
        if (isGwEnabled) {
            if (isNativeAdInPlan()) {
                gameWallInterface.startLoadingNativeAd();
            }
            if (gameWallAdInterface != null && isAdInPlan()) {
                gameWallAdInterface.loadAds();
            }
        }
    }

    // Updates mini-games data from a JSON array string
    public void updateMinigames(final String gamesData) {
        Logger.debug(TAG, "Updating minigames data");
        // Null when the string is not a valid JSON array; the data then stays as it was, but
        // availability is still checked.
        JSONArray mGames = getMiniGamesFromJson(gamesData);
        if (mGames != null) {
            // Merges the games into the existing data, and the resulting active mini game is
            // copied into the configuration.
            gwData = new GWDataParser().parseMiniGame(gwData, mGames, activity);
            gwConfiguration.setActiveMiniGame(gwData.getActiveMiniGame());
            if (gwConfiguration.isRewardEnabled() && !checkIfRewardExist()) {
                gwData.getGwMiniGamesList().add(generateRewardData());
            }
        }
        checkState();
    }

    private JSONArray getMiniGamesFromJson(String inputString) {
        JSONArray minigames = null;
        try {
            minigames = new JSONArray(inputString);
        } catch (JSONException e) {
            Logger.debug(TAG, "Failed to parse", e);
        }
        return minigames;
    }

    public void updateGrid(final JSONObject jsonObject) {
        Logger.debug(TAG, "Updating grid data");
        // A null object leaves data and configuration untouched, and availability is still
        // checked.
        if (jsonObject != null) {
            initialize(jsonObject);
            gwData = parseGWData(jsonObject);
        }
        checkState();
    }

    public void updateAds(final String adsData) {
        Logger.debug(TAG, "Updating ads");
        try {
            JSONArray adsArray = new JSONArray(adsData);
            // Any exception here is only logged, and the previous data is kept.
            gwData = gwDataParser.parseAds(gwData, adsArray, activity);
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to update ads", e);
        }
        checkState();
    }

    public void openAdUrl(String url) {
        // A null or empty url opens nothing, but the spinner shown by onAdClick is dismissed in
        // every case.
        if (url != null && url.length() > 0) {
            try {
                CommonUtils.openUrl(activity, url);
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to open url", e);
            }
        }
        hideDialogSpinner();
    }

    public void onAdClick(GWOfferData gwOfferData, boolean isAdClicked) {
        // An installed advertiser app is launched directly and the method returns without logging
        // a click; if the launch fails, the normal ad path below runs.
        if (CommonUtils.isAppInstalled(activity, gwOfferData.getAppId())) {
            try {
                CommonUtils.openApp(activity, gwOfferData.getAppId(), "");
                return;
            } catch (ActivityNotFoundException e) {
                Logger.debug(TAG, "Cannot open presumably installed advertiser " + gwOfferData.getAppId());
            }
        }
        // Offline, the no-internet dialog is created on first need and shown unless it is already
        // showing. The "no-connection" event is logged only when it actually gets shown.
        if (!CommonUtils.isOnline(activity)){
            if (gwDialogNoInternet != null && !gwDialogNoInternet.isShowing()) {
                gwDialogNoInternet.show();
            } else {
                if (gwDialogNoInternet == null) {
                    gwDialogNoInternet = new GWDialogNoInternet(activity);
                }
                if (gwDialogNoInternet.isShowing()) {
                    return;
                }
                gwDialogNoInternet.show();
            }
            EventHelper.onDialogWithId("no-connection", gwOfferData);
            return;
        } else {
            // Online, the click is logged, and with an ad interface a spinner covers the wait
            // until openAdUrl or hide dismisses it.
            EventHelper.onClick(gwOfferData, isAdClicked);
            if (gameWallAdInterface != null) {
                showDialogSpinner();
                gameWallAdInterface.onAdClick(gwOfferData.getAppId());
            }
        }
    }

    /**
     * Impressions are forwarded only when an ad interface has been set.
     */
    public void onAdImpression(GWOfferData gwOfferData) {
        if (gameWallAdInterface != null) {
            gameWallAdInterface.onAdImpression(gwOfferData.getAppId());
        }
    }

    private GWData parseGWData(JSONObject jsonObject) {
        Logger.debug(TAG, "Parsing GWData");
        if (jsonObject != null) {
            // The raw JSON is saved before parsing, and this is what checkGridSharedPref restores
            // on the next construction.
            CommonUtils.setStringPreference(activity, "grid", jsonObject.toString());
            return gwDataParser.parseData(gwData, jsonObject, activity);
        } else {
            Logger.debug(TAG, "Input parameter at parseGWData is null");
            return null;
        }
    }

    /**
     * isDataFromNetwork is false for the cached grid and true for grids coming through initialize.
     */
    private GWConfiguration parseGWConfiguration(JSONObject jsonObject, boolean isDataFromNetwork) {
        Logger.debug(TAG, "Parsing GWConfiguration");
        if (jsonObject != null) {
            return gwConfigurationParser.parseData(jsonObject, isDataFromNetwork);
        } else {
            Logger.debug(TAG, "Input parameter at parseGWConfiguration is null");
            return null;
        }
    }

    /**
     * A missing preference or invalid JSON leaves the constructor's empty defaults in place; the
     * invalid case is only logged.
     */
    private void checkGridSharedPref() {
        String gridSharedPref = CommonUtils.getStringPreference(activity, "grid");
        if (gridSharedPref != null) {
            try {
                JSONObject gridJSON = new JSONObject(gridSharedPref);
                gwData = parseGWData(gridJSON);
                gwConfiguration = parseGWConfiguration(gridJSON, false);
                if (gwConfiguration != null && gwConfiguration.isRewardEnabled() && !checkIfRewardExist()) {
                    gwData.getGwMiniGamesList().add(generateRewardData());
                }
            } catch (JSONException e) {
                Logger.debug(TAG, "Failed to parse configuration", e);
            }
        }
    }

    private String loadDummyLayoutFromAsset() {
        try {
            InputStream dummyRaw = activity.getResources().openRawResource(R.raw.layout);
            // The buffer is sized from available() and filled with a single read; an IOException
            // returns null.
            byte[] buffer = new byte[dummyRaw.available()];
            dummyRaw.read(buffer);
            dummyRaw.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            Logger.debug(TAG, "Dummy failed", e);
        }
        return null;
    }

    /**
     * If the grid fails to parse, null is returned; if the raw layout fails, the grid comes back
     * as parsed.
     */
    private JSONObject addDummyLayoutToGrid(String string) {
        JSONObject grid = null;
        JSONArray dummy = null;

        try {
            grid = new JSONObject(string);
            dummy = new JSONArray(loadDummyLayoutFromAsset());
        } catch (JSONException e) {
            Logger.debug(TAG, "", e);
        }

        if (grid != null && dummy != null) {
            JSONObject platformSpecific = grid.optJSONObject("pc");

            if (platformSpecific != null) {
                JSONObject gwSection = platformSpecific.optJSONObject("gWC");
                try {
                    gwSection.put("l", dummy);
                    platformSpecific.put("gwC", gwSection);
                    grid.put("pc", platformSpecific);
                } catch (JSONException e) {
                    Logger.debug(TAG, "", e);
                }
            }
        }

        return grid;
    }

    /**
     * True when any VIDEO unit lists NATIVE_AD in its slot plan; a null layout configuration gives
     * false.
     */
    boolean isNativeAdInPlan() {
        boolean isNative = false;
        if (gwConfiguration.getLayoutConfiguration() != null) {
            for (int i = 0; i < gwConfiguration.getLayoutConfiguration().getUnitConfigurationsList().size(); i++) {
                if (gwConfiguration.getLayoutConfiguration().getUnitConfigurationsList().get(i).getUnitType() == UnitConfiguration.UnitType.VIDEO) {
                    if (gwConfiguration.getLayoutConfiguration().getUnitConfigurationsList().get(i).getSlotPlanList().contains(UnitConfiguration.SlotPlan.NATIVE_AD)) {
                        isNative = true;
                    }
                }
            }
        }
        return isNative;
    }

    /**
     * True when any unit of any type lists AD; a null layout configuration or unit list gives
     * false.
     */
    boolean isAdInPlan() {
        boolean isAd = false;
        if (gwConfiguration.getLayoutConfiguration() != null && gwConfiguration.getLayoutConfiguration().getUnitConfigurationsList() != null) {
            for (int i = 0; i < gwConfiguration.getLayoutConfiguration().getUnitConfigurationsList().size(); i++) {
                if (gwConfiguration.getLayoutConfiguration().getUnitConfigurationsList().get(i).getSlotPlanList().contains(UnitConfiguration.SlotPlan.AD)) {
                    isAd = true;
                }
            }
        }
        return isAd;
    }

    /**
     * The id is stored only for a loaded ad and cleared otherwise, and availability is checked
     * again afterwards.
     */
    public void setNativeAdLoaded(boolean isLoaded, String id) {
        if (isLoaded) {
            gwData.setNativeAdId(id);
        } else {
            gwData.setNativeAdId(null);
        }
        checkState();
    }

    public void setNativeAdClose() {

    }

    /**
     * Stored as a preference through the shared helper and not kept in this object.
     */
    public void setNativeAdAllowed(boolean isAllowed) {
        CommonUtils.setNativeAdAllowed(activity, isAllowed);
    }

    public boolean isGwEnabled() {
        return isGwEnabled;
    }

    public boolean isGwVisible() {
        return constraintLayout != null;
    }

    /**
     * Always returns true, so the caller treats back as handled. An open more screen is closed
     * first; otherwise a visible wall is marked for a fresh load and, in dialog mode, dismissed.
     * It needs a layout to have been prepared, since gwViewController is read first.
     */
    public boolean onBackPressed() {
        if (gwViewController.isMoreScreenOpened()) {
            gwViewController.hideMoreScreen();
        } else {
            if (isGwVisible() && !gwViewController.isMoreScreenOpened()) {
                gameWallInterface.onGameWallWillClose();
                CommonUtils.setFreshLoad(activity, true);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
        return true;
    }

    public void toggleGameSoundSetting(boolean enable) {
        CommonUtils.setBooleanPreference(activity, "soundEnabled", enable);
    }

    /**
     * Skipped right after a mini game, so the list keeps its scroll offset.
     */
    private void checkScrollRestore() {
        if (!miniGameOpening) {
            CommonUtils.resetListScrollOffset(activity);
        }
    }

    /**
     * The size is the top safe-area inset when obstructions are reported, otherwise 0, and
     * prepareLayout reads it back from the configuration.
     */
    private void checkForDisplayObstruction() {
        DisplayObstructionsInfo obstructionsInfo = DisplayObstructionsHelper.getDisplayObstructionsInfo();
        int obstructionSize = 0;
        if (obstructionsInfo != null && obstructionsInfo.hasObstructions()) {
            obstructionSize = DisplayObstructionsHelper.getSafeAreaTop();
        }
        gwConfiguration.setObstructionSize(obstructionSize);
    }

    /**
     * Reads the float stored in the gw_view_padding_factor dimension resource.
     */
    private void setPaddingScaleFactor() {
        TypedValue typedValue = new TypedValue();
        activity.getResources().getValue(R.dimen.gw_view_padding_factor, typedValue, true);
        float paddingFactor = typedValue.getFloat();

        gwConfiguration.setPaddingScaleFactor(paddingFactor);
    }

    private void adjustImagePositionOnBannerShow(int bannerSize) {
        // This applies only when there is no obstruction. The image is then moved up by its
        // intrinsic height plus the banner height, both in pixels.
        if (gwConfiguration.getObstructionSize() == 0 && activity.getResources().getBoolean(R.bool.use_image_as_notch_fill)) {
            notchPlaceholder.setVisibility(View.VISIBLE);
            notchFill.setVisibility(View.VISIBLE);
            // Example: a 40 px intrinsic height with a 50 px banner gives a top margin of -90. The
            // image resource flag must be set, since the drawable is read here.
            int imageHeight = notchFill.getDrawable().getIntrinsicHeight() + bannerSize;
            FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) notchFill.getLayoutParams();
            imageParams.setMargins(0, -imageHeight, 0, 0);
            notchFill.setLayoutParams(imageParams);
        }
    }


    /**
     * On resume, item states are refreshed, which yields the removed apps, and offers are synced;
     * a visible wall then logs an open, hands the removed apps to the controller and shows the
     * banner again. On pause, the controller pauses and a close is logged unless the more screen
     * is open. Soft-pause and any other ids do nothing.
     */
    @Override
    public void onEvent(int id, Object eventData) {
        switch (id) {
            case CommonEvents.MAIN_ACTIVITY_ON_RESUME:
                List<GWAppData> removedApps = null;
                if (gwData != null) {
                    removedApps = gwData.checkItemsState(activity);
                    gwData.syncOffersAndApps();
                }
                if (isGwEnabled && isGwVisible()) {
                    EventHelper.onOpen();
                    if (gwViewController != null) {
                        gwViewController.onResume(removedApps);
                        if (bannerContainer != null && gwConfiguration.isShowAdBanner()) {
                            gameWallInterface.showGameWallAdBanner(bannerContainer);
                        }
                    }
                }
                break;

            case CommonEvents.MAIN_ACTIVITY_ON_PAUSE:
                if (isGwEnabled && isGwVisible()) {
                    if (gwViewController != null) {
                        gwViewController.onPause();
                        if (!gwViewController.isMoreScreenOpened()) {
                            EventHelper.onClose("pause");
                        }
                    }
                }
                break;

            case CommonEvents.MAIN_ACTIVITY_ON_CONFIGURATION_CHANGE:
                if (isGwEnabled && isGwVisible()) {
                    onConfigurationChange();
                }
                break;

            case CommonEvents.MAIN_ACTIVITY_ON_DESTROY:
                if (gwViewController != null) {
                    gwViewController.releaseVideoUnitPlayer();
                }
                break;
        }
    }
}
