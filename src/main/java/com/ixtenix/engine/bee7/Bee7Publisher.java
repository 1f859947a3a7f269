/*
 * Connects a game engine to two game wall implementations and sends each outcome back to the
 * engine as a named message through EngineHelper.sendMessage. When gameWallManager.isGwEnabled()
 * is true, GameWallManager shows the wall; otherwise an anonymous GameWallPublisherManagerV3 shows
 * it, inside a fullscreen dialog on non-Unity engines. Engine-facing methods marked
 * @EngineCallback mostly post their work to the UI thread and do nothing while the publisher wall
 * does not exist yet. Age gate, gender and reminder sound settings, plus early resume events, are
 * cached and replayed once StartPublisher has created that wall. The flags o7GwOpened and
 * closeToMinigame and the field shownDialog carry state between the open, close and minigame
 * paths.
 */
package com.ixtenix.engine.bee7;

import static com.ixtenix.engine.EngineHelper.runOnUiThreadCustom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybeto.gamewall.Bee7ExternalOfferImpl;
import com.cybeto.gamewall.Bee7InnerAppImpl;
import com.cybeto.gamewall.GameWallImpl;
import com.cybeto.gamewall.enums.BannerNotificationPosition;
import com.cybeto.gamewall.interfaces.Bee7GameWallViewsInterface;
import com.cybeto.gamewall.interfaces.Bee7InnerApp;
import com.cybeto.gamewall.interfaces.OnRewardIconListener;
import com.cybeto.sdk.ads.Bee7Ads;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.publisher.OnOfferListener;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.ixtenix.engine.EngineCallback;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.EventPair;
import com.ixtenix.engine.R;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamewall.GameWallAdInterface;
import com.ixtenix.gamewall.GameWallInterface;
import com.ixtenix.gamewall.GameWallManager;
import com.ixtenix.gamewall.publisher.GameWallPublisherManager;
import com.ixtenix.gamewall.publisher.GameWallPublisherManagerV3;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the EventBus listener for back-press, resume and event 12001, as the wall and ad
 * interface that GameWallManager calls back, and as the Bee7Ads callback target for ads loaded
 * through loadAds.
 */
public class Bee7Publisher implements EventListener, GameWallInterface, GameWallAdInterface, Bee7Ads.Bee7AdsCallbacks {

    private static final String TAG = "Bee7Publisher";
    private EngineHelper main;
    private String bee7ApiKey;
    private String bee7Scheme;
    private String storeId;
    /**
     * Set by openMinigame and read once by hideView, so a wall closed to launch a minigame sends
     * no CloseGameWall; hideView resets it on every call.
     */
    private boolean closeToMinigame = false;
    /**
     * Multiplier for non-video virtual currency rewards; the product is cast to int, which
     * truncates, e.g. 7 coins at factor 1.5 gives 10.5 and becomes 10.
     */
    private float gameRewardFactor = 1.0f;
    /**
     * Resume events that arrive before the publisher wall exists; StartPublisher replays them in
     * arrival order and then clears the set.
     */
    private LinkedHashSet<EventPair> preSetupEvents = new LinkedHashSet<>();
    /**
     * Holds a reminder sound setting that arrived before the wall existed; initializeBee7Gamewall
     * applies it once and clears this flag.
     */
    private boolean remindersSoundPending = false;
    private boolean remindersSoundEnabled = true;

    /**
     * Age gate values cached so initializeBee7Gamewall can replay them; they are replayed only
     * once ageGateInfoSet is true, which either SetAgeGate method makes it.
     */
    private boolean ageGateInfoSet;
    private boolean ageGateHasPassed;
    private int ageGateYear;
    private int ageGateGender;

    /**
     * True while GameWallManager's wall was opened by checkAndOpenSoftView; it decides which wall
     * closes, which receives back presses and whose visibility isGameWallVisible reports.
     */
    private boolean o7GwOpened;
    private GameWallManager gameWallManager;

    /**
     * Fullscreen dialog that hosts the publisher wall on non-Unity engines; null when no dialog is
     * open.
     */
    private Dialog shownDialog;
    private GameWallPublisherManager gameWallPublisherManager;
    /**
     * Last list parsed from the engine's minigame JSON; initializeBee7Gamewall hands it to the
     * publisher manager as local minigames.
     */
    private LinkedList<Bee7InnerAppImpl> minigames;
    /**
     * Read only by initializeBee7Gamewall, so it has to be set before StartPublisher's UI-thread
     * task runs.
     */
    private Bee7GameWallViewsInterface bee7GameWallViewsInterface;

    public Bee7Publisher(EngineHelper main, String bee7ApiKey, String bee7Scheme) {
        // Passes an empty store id, which is non-null and so still reaches setStoreId during
        // initialization.
        this(main, bee7ApiKey, bee7Scheme, "");
    }

    public Bee7Publisher(EngineHelper main, String bee7ApiKey, String bee7Scheme, String storeId) {
        this.main = main;
        this.bee7ApiKey = bee7ApiKey;
        this.bee7Scheme = bee7Scheme;
        this.storeId = storeId;
        this.ageGateInfoSet = false;
        this.o7GwOpened = false;
        // GameWallManager gets this object both as its wall interface and as its ad interface, so
        // its callbacks land in the overrides further down.
        gameWallManager = new GameWallManager(main, this, main.getBqTracker());
        gameWallManager.setGameWallAdInterface(this);

        // The publisher manager draws into the softViewPlaceholder view of the main activity; its
        // overrides below turn wall callbacks into engine messages.
        gameWallPublisherManager = new GameWallPublisherManagerV3(main, (ViewGroup) main.findViewById(R.id.softViewPlaceholder)) {

            @Override
            public void onGameWallShowRequest() {
                Logger.debug(TAG, "debug bee7gamewall onGameWallShowRequest()");
                EngineHelper.sendMessage("Bee7Publisher", "OnGameWallShowRequest", "");
            }

            @Override
            public void onBannerNotificationShowRequest() {
                Logger.debug(TAG, "debug bee7gamewall onBannerNotificationShowRequest()");
                // A banner request while the wall is on screen is shown at once; otherwise the
                // engine gets the request and decides whether to call ShowBannerNotification.
                if (gameWallPublisherManager.isGameWallVisible()) {
                    Bee7Publisher.this.showBannerNotification();
                } else {
                    EngineHelper.sendMessage("Bee7Publisher", "OnBannerNotificationShowRequest", "");
                }
            }

            @Override
            public void onBannerNotificationClick() {
                Logger.debug(TAG, "debug bee7gamewall onBannerNotificationClick()");
                EngineHelper.sendMessage("Bee7Publisher", "OnBannerNotificationClick", "");
            }

            @Override
            public void onBannerNotificationVisibilityChanged(boolean isVisible) {
                Logger.debug(TAG, "debug bee7gamewall onBannerNotificationVisibilityChanged()");
                EngineHelper.sendMessage("Bee7Publisher", "OnBannerNotificationVisibilityChanged", (isVisible ? "true" : "false"));
            }

            @Override
            public boolean onGameWallWillClose() {
                // Closing always goes through hideView, so the CloseGameWall message and the
                // dialog teardown follow the same rules as any other hide.
                hideView();
                return false;
            }

            @Override
            public void onReportingId(String reportingId, long configTimestamp) {
                // Packs both values into one JSON object and turns the timestamp into a string,
                // e.g. id "r1" with timestamp 42 becomes
                // {"reportingId":"r1","configTimestamp":"42"}.
                JSONObject response = new JSONObject();
                try {
                    response.put("reportingId", reportingId);
                    response.put("configTimestamp", String.valueOf(configTimestamp));
                    EngineHelper.sendMessage("Bee7Publisher", "OnTrackingInfoReceived", response.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void hideView() {
                // Skips CloseGameWall when the wall is closing because a minigame is opening; the
                // flag is cleared either way, so the next ordinary close reports again.
                if (!closeToMinigame) {
                    EngineHelper.sendMessage("Bee7Publisher", "CloseGameWall", "");
                }
                closeToMinigame = false;
                // A dialog is set only on the non-Unity path, so only there does hiding go on to
                // HideGameWall and dismiss it.
                if (getDialog() != null) {
                    HideGameWall();
                }
            }

            @Override
            public void onVisibleChange(boolean isVisible, boolean isFirstTime) {
                super.onVisibleChange(isVisible, isFirstTime);

                // Only a hide after the first visibility change counts as the user cancelling, and
                // the engine is told so on the UI thread.
                if (!isVisible && !isFirstTime) {
                    runOnUiThreadCustom(new Runnable() {
                        @Override
                        public void run() {
                            EngineHelper.sendMessage("_NativeDialogCancelled", "");
                        }
                    });
                }
            }

            @Override
            protected void showInternal() {
                // When a wall and a dialog are both present, the wall shows itself inside the
                // dialog; otherwise the base class shows it in the placeholder view.
                if (getGameWall() != null && getDialog() != null) {
                    getGameWall().show(getDialog());
                } else {
                    super.showInternal();
                }
            }

            @Override
            public void startLoadingNativeAd() {
                // Native ad hooks all defer to the engine's ad manager; when there is none,
                // nothing is fetched or closed and both queries return false.
                if (main.getAdManager() != null) {
                    main.getAdManager().fetchNativeAd(main);
                }
            }

            @Override
            public boolean isNativeAdValid() {
                if (main.getAdManager() != null) {
                    return main.getAdManager().isNativeAdLoaded();
                }
                return false;
            }

            @Override
            public boolean showNativeAdInViews(Map<String, View> views, Map<String, Object> assets) {
                if (main.getAdManager() != null) {
                    return main.getAdManager().showNativeAd(main, views, assets);
                }
                return false;
            }

            @Override
            public void closeNativeAd() {
                if (main.getAdManager() != null) {
                    main.getAdManager().closeNativeAd();
                }
            }

            @Override
            public void onBannerHeightChange(int newHeight) {
            }
        };

        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_BACK_PRESSED, this);
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, this);
        // 12001 is handled in onEvent as a wall-availability event whose data is a Boolean.
        EventBus.getInstance().addListener(12001, this);
    }

    /**
     * Opens whichever wall is active and returns false only when the publisher manager is missing
     * or its dialog could not be opened. The Unity engine shows the publisher wall without a
     * dialog and shows GameWallManager in an activity rather than a dialog.
     */
    private boolean checkAndOpenSoftView(int cid) {
        if (gameWallManager.isGwEnabled()) {
            o7GwOpened = true;
            if (!main.isUnityEngine()) {
                gameWallManager.showInDialog(main);
            } else {
                gameWallManager.showInActivity(main);
            }
        } else {
            if (gameWallPublisherManager == null) {
                return false;
            }

            if (!main.isUnityEngine()) {
                if (!openGameWallDialog()) {
                    return false;
                }
                gameWallPublisherManager.setDialog(shownDialog);
            }

            // Banner notifications are switched on before the wall is shown; checkAndCloseSoftView
            // switches them off again.
            toggleNotificationShowing(true);
            gameWallPublisherManager.show();
        }
        return true;
    }

    /**
     * Mirrors checkAndOpenSoftView: o7GwOpened decides which wall to hide and is cleared on that
     * path.
     */
    private void checkAndCloseSoftView(int cid) {
        if (o7GwOpened) {
            o7GwOpened = false;
            gameWallManager.hide();
        } else {
            if (gameWallPublisherManager == null) {
                return;
            }
            toggleNotificationShowing(false);
            gameWallPublisherManager.hide();
            if (!main.isUnityEngine()) {
                if (shownDialog != null) {
                    // A failed dismiss is only logged and the reference is still cleared, so the
                    // next open builds a new dialog.
                    try {
                        shownDialog.dismiss();
                    } catch (Exception e) {
                        Logger.debug(TAG, "Failed to dismiss dialog", e);
                    }
                    shownDialog = null;
                }
            }
        }
    }

    @EngineCallback
    public void StartPublisher(final String minigameConfiguration) {
        // Parsing happens on the calling thread; the result is read later by
        // initializeBee7Gamewall on the UI thread.
        minigames = parseJSONtoMinigameList(minigameConfiguration);
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                gameWallManager.updateMinigames(minigameConfiguration);
                // GameWallManager gets the raw JSON and is started before the publisher wall is
                // built from the parsed list.
                gameWallManager.start();
                initializeBee7Gamewall();
                // Replays events that were queued before the wall existed into the publisher
                // manager. This must come after initializeBee7Gamewall so the wall is present.
                for (EventPair event : preSetupEvents) {
                    gameWallPublisherManager.onEvent(event.eventId, event.data);
                }
                preSetupEvents.clear();
            }
        });
    }

    @EngineCallback
    public void UpdateMinigames(final String minigameConfiguration) {
        // Both walls get the new configuration; the publisher wall is updated only if it already
        // exists, which updateMinigames checks.
        minigames = parseJSONtoMinigameList(minigameConfiguration);
        gameWallManager.updateMinigames(minigameConfiguration);
        updateMinigames(minigames);
    }

    @EngineCallback
    public void SetOfferTypes(final int offerType) {
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                Publisher.AppOffersType type;
                // Maps engine codes 0 to 3 to ANY, XPROMO, OTHER and NONE, and any other code to
                // ANY, e.g. 7 requests ANY offers.
                switch (offerType) {
                    case 0:
                        type = Publisher.AppOffersType.ANY;
                        break;
                    case 1:
                        type = Publisher.AppOffersType.XPROMO;
                        break;
                    case 2:
                        type = Publisher.AppOffersType.OTHER;
                        break;
                    case 3:
                        type = Publisher.AppOffersType.NONE;
                        break;
                    default:
                        type = Publisher.AppOffersType.ANY;
                        break;
                }
                if (gameWallPublisherManager.getGameWall() != null) {
                    gameWallPublisherManager.getGameWall().requestAppOffersOfType(type);
                }
                if (gameWallManager != null && gameWallManager.isGwEnabled()) {
                    // Native ads are allowed only for code exactly 0, so code 7 asks for ANY
                    // offers while turning native ads off.
                    gameWallManager.setNativeAdAllowed(offerType == 0);
                }
            }
        });
    }

    @EngineCallback
    public void ToggleNotificationShowing(final boolean showing) {
        toggleNotificationShowing(showing);
    }

    /**
     * Does nothing if the publisher wall has not been created yet; unlike the reminder sound, this
     * setting is not stored for later.
     */
    public void toggleNotificationShowing(final boolean showing) {
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "debug bee7gamewall ToggleNotificationShowing() 1 %s", showing);
                if (gameWallPublisherManager.getGameWall() != null) {
                    Logger.debug(TAG, "debug bee7gamewall ToggleNotificationShowing() 2 %s", showing);
                    gameWallPublisherManager.getGameWall().toggleNotificationShowing(showing);
                }
            }
        });
    }

    /**
     * Tells the game wall whether the user's virtual currency is low.
     *
     * @param lowCurrency Defines the state of user's virtual currency.
     */
    @EngineCallback
    public void SetVirtualCurrencyState(final boolean lowCurrency) {
        // Like the notification toggle, a call made before the wall exists is dropped and not
        // replayed.
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallPublisherManager.getGameWall() != null) {
                    Logger.debug(TAG, "debug bee7gamewall setVirtualCurrencyState() %s", lowCurrency);
                    gameWallPublisherManager.getGameWall().setVirtualCurrencyState(lowCurrency);
                }
            }
        });
    }

    @EngineCallback
    public void ShowBannerNotification() {
        showBannerNotification();
    }

    public void showBannerNotification() {
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "debug bee7gamewall showBannerNotification() 1");
                if (gameWallPublisherManager.getGameWall() != null) {
                    Logger.debug(TAG, "debug bee7gamewall showBannerNotification() 2");
                    // The banner is anchored to the activity's content view and slides in from the
                    // top.
                    View parent = main.findViewById(android.R.id.content);
                    BannerNotificationPosition position = BannerNotificationPosition.TOP_DOWN;

                    // A non-null result is a reward the banner granted at once; it is scaled like
                    // other non-video rewards and sent as a one-element collection.
                    Reward reward = gameWallPublisherManager.getGameWall().showBannerNotification(parent, position);
                    if (reward != null) {
                        if (!reward.isVideoReward()) {
                            reward.setVirtualCurrencyAmount((int) (reward.getVirtualCurrencyAmount() * gameRewardFactor));
                        }
                        RewardCollection rewards = new RewardCollection(new ArrayList<Reward>());
                        rewards.add(reward);
                        EngineHelper.sendMessage("Bee7Publisher", "OnInstantRewardClaim", rewards.toJson().toString());
                    }
                }
            }
        });
    }

    @EngineCallback
    public void CloseBannerNotification() {
        closeBannerNotification();
    }

    /**
     * Closes the banner on the UI thread; a missing wall makes it a no-op.
     */
    public void closeBannerNotification() {
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "debug bee7gamewall CloseBannerNotification()");
                if (gameWallPublisherManager.getGameWall() != null) {
                    gameWallPublisherManager.getGameWall().closeBannerNotification();
                }
            }
        });
    }

    /**
     * Expects a JSON array of objects with "id" and "name" and returns the vault entry first, then
     * every other entry in array order. Null or empty input gives an empty list. For
     * [{"id":"v","name":"V","type":"vault","activeMiniGame":"a"},{"id":"a","name":"A"},{"id":"b","name":"B"}]
     * it returns v, a marked active, and b. A JSON error, such as an entry without "name", ends
     * the loop but keeps the items already added.
     */
    private LinkedList<Bee7InnerAppImpl> parseJSONtoMinigameList(String minigameConfiguration) {
        LinkedList<Bee7InnerAppImpl> minigames = new LinkedList<>();
        if (minigameConfiguration == null || "".equals(minigameConfiguration)) {
            return minigames;
        }
        Logger.debug(TAG, "%s", minigameConfiguration);
        try {
            JSONArray jsonMinigames = new JSONArray(minigameConfiguration);

            Bee7InnerAppImpl vault = parseMinigameVault(minigameConfiguration);
            if (vault != null) {
                minigames.add(vault);
            }

            for (int i = 0; i < jsonMinigames.length(); i++) {
                JSONObject jsonObj = jsonMinigames.getJSONObject(i);
                final String minigameId = jsonObj.getString("id");
                final String name = jsonObj.getString("name");

                // The vault is already at the head of the list, so its own array entry is skipped
                // to avoid listing it twice.
                if (vault != null && minigameId.equals(vault.getId())) {
                    continue;
                }

                boolean isActive = vault != null && minigameId.equals(vault.getActiveInnerApp());

                try {
                    // The icon is the drawable resource named like the minigame id, masked to the
                    // icon shape, or null if there is none. A failure building one entry skips
                    // only that entry.
                    minigames.add(new Bee7InnerAppImpl(minigameId, getDrawableFromName(minigameId), name, new Callable<Boolean>() {
                        public Boolean call() {
                            openMinigame(minigameId);
                            return null;
                        }
                    }, isActive, 0, null));
                } catch (Exception e) {
                    Logger.debug(TAG, "debug parseJSONtoMinigameList failed", e);
                } catch (OutOfMemoryError o) {
                    Logger.debug(TAG, "debug parseJSONtoMinigameList out of memory");
                }
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "debug parseJSONtoMinigameList failed", e);
        }

        return minigames;
    }

    /**
     * Returns the first entry whose "type" is "vault", or null. Missing optional fields fall back
     * to 0, "" or false. Because "id" and "name" are read before the type is checked, an entry
     * missing either one aborts the whole search with null.
     */
    private Bee7InnerAppImpl parseMinigameVault(String minigameConfiguration) {
        try {
            JSONArray jsonMinigames = new JSONArray(minigameConfiguration);

            for (int i = 0; i < jsonMinigames.length(); i++) {
                JSONObject jsonObj = jsonMinigames.getJSONObject(i);
                final String minigameId = jsonObj.getString("id");
                final String name = jsonObj.getString("name");

                String type = jsonObj.optString("type", "");

                if (!"vault".equals(type)) {
                    continue;
                }

                try {
                    int remainingTime = jsonObj.optInt("remainingTime", 0);
                    String activeMinigame = jsonObj.optString("activeMiniGame", "");
                    boolean opened = jsonObj.optBoolean("opened", false);
                    int required = jsonObj.optInt("requiredKey", 0);
                    int current = jsonObj.optInt("currentKey", 0);

                    int resId;
                    // The icon shows the vault as opened or closed according to the "opened" flag.
                    if (opened) {
                        resId = com.cybeto.gamewall.R.drawable.bee7_vault_opened;
                    } else {
                        resId = com.cybeto.gamewall.R.drawable.bee7_vault_closed;
                    }

                    return (Bee7InnerAppImpl) Bee7InnerAppImpl.create(minigameId, main.getResources(), resId, name, new Callable<Boolean>() {
                        public Boolean call() {
                            openMinigame(minigameId);
                            return null;
                        }
                    }, remainingTime, activeMinigame, opened, true, required, current);

                } catch (Exception e) {
                    Logger.debug(TAG, "debug parseMinigameVault failed");
                } catch (OutOfMemoryError o) {
                    Logger.debug(TAG, "debug parseMinigameVault out of memory");
                }
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "debug parseMinigameVault failed", e);
        }

        return null;
    }

    /**
     * Handles only the three ids registered in the constructor; any other id throws
     * IllegalStateException.
     */
    @Override
    public void onEvent(int eventId, Object data) {
        switch (eventId) {
            case CommonEvents.MAIN_ACTIVITY_ON_BACK_PRESSED: {
                Logger.debug(TAG, "debug bee7gamewall MAIN_ACTIVITY_ON_BACK_PRESSED called");
                // A back press goes to GameWallManager only if it is enabled and its wall was
                // opened here; otherwise the publisher manager gets it.
                if (gameWallManager.isGwEnabled() && o7GwOpened) {
                    gameWallManager.onBackPressed();
                } else {
                    gameWallPublisherManager.onBackPressed();
                }
                break;
            }
            case 12001: {
                Logger.debug(TAG, "GameWallAvailable" + data);
                // Availability is reported from this event only on the publisher path;
                // onGameWallAvailable reports it when GameWallManager is enabled.
                if (!gameWallManager.isGwEnabled()) {
                    if (data.equals(true)) {
                        EngineHelper.sendMessage("Bee7Publisher", "GameWallAvailable", "true");
                    } else {
                        EngineHelper.sendMessage("Bee7Publisher", "GameWallAvailable", "false");
                    }
                }
                break;
            }
            case CommonEvents.MAIN_ACTIVITY_ON_RESUME: {
                // Resume events are queued only until the wall exists, and StartPublisher replays
                // them; after that this case ignores them.
                if (gameWallPublisherManager.getGameWall() == null) {
                    // we might not yet be initialized ...
                    preSetupEvents.add(new EventPair(eventId, data));
                }
                break;
            }
            default:
                throw new IllegalStateException("Unhandeled action: " + eventId);
        }
    }

    /**
     * If canShowReward returns true, the method returns and sends no message. Otherwise a
     * non-video amount is scaled, e.g. 20 at factor 0.5 becomes 10. A visible wall also shows the
     * reward and the engine gets OnInstantRewardClaim; a hidden wall sends OnRewardClaim.
     */
    public void onRewardClaim(final Reward reward) {
        if (gameWallPublisherManager.getGameWall().canShowReward(reward, main)) {
            return;
        }

        if (!reward.isVideoReward()) {
            reward.setVirtualCurrencyAmount((int) (reward.getVirtualCurrencyAmount() * gameRewardFactor));
        }

        RewardCollection rewards = new RewardCollection(new ArrayList<Reward>());
        rewards.add(reward);

        if (isGameWallVisible()) {
            runOnUiThreadCustom(new Runnable() {
                @Override
                public void run() {
                    if (gameWallPublisherManager != null) {
                        gameWallPublisherManager.getGameWall().showReward(reward, main);
                    }
                }
            });
            // The message is sent on the caller's thread, while showReward above is posted to the
            // UI thread, so the two may run in either order.
            EngineHelper.sendMessage("Bee7Publisher", "OnInstantRewardClaim", rewards.toJson().toString());
        } else {
            EngineHelper.sendMessage("Bee7Publisher", "OnRewardClaim", rewards.toJson().toString());
        }
    }

    /**
     * Sets the multiplier applied to non-video reward amounts.
     *
     * @param factor used as multiplier
     */
    @EngineCallback
    public void SetRewardFactor(float factor) {
        // The new factor applies only to rewards scaled after this call.
        gameRewardFactor = factor;
    }

    @EngineCallback
    public void ShowReward(final String data) {
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // The reward is built from the engine's data string on the UI thread and shown
                // only if the wall exists, without scaling.
                Reward reward = new Reward(data);
                if (gameWallPublisherManager != null && gameWallPublisherManager.getGameWall() != null) {
                    gameWallPublisherManager.getGameWall().showReward(reward, main);
                }
            }
        });
    }

    @EngineCallback
    public void OnGameWallButtonImpression() {
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallPublisherManager != null) {
                    gameWallPublisherManager.onGameWallButtonImpression();
                }
            }
        });
    }

    @EngineCallback
    public void SetAgeGate(final boolean hasPassed) {
        this.ageGateInfoSet = true;
        this.ageGateHasPassed = hasPassed;
        // -1 is cached as the birth year, so initialization replays this case through the
        // two-argument setAgeGate with year -1.
        this.ageGateYear = -1;
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallPublisherManager != null) {
                    gameWallPublisherManager.setAgeGate(hasPassed);
                }
            }
        });
    }

    @EngineCallback
    public void SetAgeGateWithBirthYear(final boolean hasPassed, final int yearOfBirth) {
        this.ageGateInfoSet = true;
        this.ageGateHasPassed = hasPassed;
        // Caching the year as well means initializeBee7Gamewall can resend the same age gate if
        // the wall is created later.
        this.ageGateYear = yearOfBirth;
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallPublisherManager != null) {
                    gameWallPublisherManager.setAgeGate(hasPassed, yearOfBirth);
                }
            }
        });
    }

    public void setAgeGateGender(final int gender) {
        // Gender is cached, but initializeBee7Gamewall replays it only if an age gate was also
        // set.
        this.ageGateGender = gender;
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallPublisherManager != null) {
                    gameWallPublisherManager.setUserGender(gender);
                }
            }
        });
    }

    @EngineCallback
    public void SetTestVariant(final String testVariant) {
        // Not cached, so a test variant sent before StartPublisher has created the manager's wall
        // is not reapplied by this class.
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallPublisherManager != null) {
                    gameWallPublisherManager.setTestVariant(testVariant);
                }
            }
        });
    }

    @EngineCallback
    public void ShowGameWall() {
        Logger.debug(TAG, "debug bee7gamewall Bee7Publisher.ShowGameWall() called");
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // openGameWall runs on the UI thread because it may create and show a dialog.
                openGameWall();
            }
        });
    }

    @EngineCallback
    public void HideGameWall() {
        Logger.debug(TAG, "debug bee7gamewall Bee7Publisher.HideGameWall() called");
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // Only the publisher wall has a banner notification to close; the soft view is
                // closed afterwards on either path.
                if (!gameWallManager.isGwEnabled() && gameWallPublisherManager.getGameWall() != null) {
                    gameWallPublisherManager.getGameWall().closeBannerNotification();
                }
                checkAndCloseSoftView(GameWallPublisherManager.SOFT_VIEW_ID);
            }
        });
    }

    @EngineCallback
    public void ExternalMiniGameWillOpen() {
        Logger.debug(TAG, "debug bee7gamewall Bee7Publisher.ExternalMiniGameWillOpen() called");
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // The engine calls this when an external minigame is about to open, so the wall's
                // loading dialog is removed.
                if (gameWallPublisherManager.getGameWall() != null) {
                    gameWallPublisherManager.getGameWall().hideMinigameLoadingDialog();
                }
            }
        });
    }

    @EngineCallback
    public void ShowBee7Settings() {
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if ((gameWallPublisherManager != null) && (gameWallPublisherManager.getGameWall() != null)) {
                    gameWallPublisherManager.getGameWall().showDebugTools();
                }
            }
        });
    }

    @EngineCallback
    public void Bee7ShowGameWallWithNotifications(final String customNotifications) {
        Logger.debug(TAG, "debug bee7gamewall Bee7Publisher.Bee7ShowGameWallWithNotifications() called    notifications = %s", customNotifications);
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // Nothing happens, not even opening, if the publisher wall does not exist; the
                // notifications are set before opening so the shown wall includes them.
                if ((gameWallPublisherManager != null) && (gameWallPublisherManager.getGameWall() != null)) {
                    gameWallPublisherManager.getGameWall().updateCustomNotifications(customNotifications);
                    openGameWall();
                }
            }
        });
    }

    @EngineCallback
    public void ToggleSfxSound(final boolean soundEnabled) {
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // The sound setting matters only to GameWallManager's wall and is ignored when
                // that wall is disabled.
                if (gameWallManager != null && gameWallManager.isGwEnabled()) {
                    gameWallManager.toggleGameSoundSetting(soundEnabled);
                }
            }
        });
    }

    @EngineCallback
    public void ToggleRemindersSound(final boolean soundEnabled) {
        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // Applied at once when the wall exists; otherwise stored, and
                // initializeBee7Gamewall applies the latest stored value once.
                if (gameWallPublisherManager != null && gameWallPublisherManager.getGameWall() != null) {
                    gameWallPublisherManager.getGameWall().toggleRemindersSound(soundEnabled);
                } else {
                    remindersSoundPending = true;
                    remindersSoundEnabled = soundEnabled;
                }
            }
        });
    }

    public void openGameWall() {
        Logger.debug(TAG, "debug bee7gamewall Bee7Publisher.openGameWall() called");
        // The engine's own banner is hidden before either wall opens.
        main.ShowBanner(false);
        if (gameWallPublisherManager != null) {
            this.checkAndOpenSoftView(GameWallPublisherManager.SOFT_VIEW_ID);
        } else {
            // With no publisher manager the engine is told the wall was cancelled, so it is not
            // left waiting for it to open.
            EngineHelper.sendMessage("_NativeDialogCancelled", "");
        }
    }

    public void openMinigame(String minigameID) {
        Logger.debug(TAG, "debug bee7gamewall Bee7Publisher.openMinigame() called");
        // Marks the coming close as a switch to a minigame so hideView will not also send
        // CloseGameWall.
        closeToMinigame = true;
        hideGameWallAdBanner();
        EngineHelper.sendMessage("Bee7Publisher", "OpenMinigame", minigameID);
    }

    private Drawable getDrawableFromName(String drawable) {
        // A resource id of 0 means no drawable with that name exists in the app package.
        int resID = main.getResources().getIdentifier(drawable, "drawable", main.getPackageName());
        if (resID == 0) {
            return null;
        }

        Bitmap mainImage = cropImage(resID);
        if (mainImage == null) {
            return null;
        }
        return new BitmapDrawable(main.getResources(), mainImage);
    }

    /**
     * Output takes the mask's size and the photo's density. The photo is drawn at the origin
     * without scaling, then the mask is drawn with DST_IN, which keeps photo pixels only where the
     * mask is opaque, scaled by the mask's alpha. Pixels outside the mask's bounds are cut off,
     * and a failed decode of either image returns null.
     */
    private Bitmap cropImage(int id) {
        Bitmap mainImage = BitmapFactory.decodeResource(main.getResources(), id);
        if (mainImage == null) {
            return null;
        }
        Bitmap maskImage = BitmapFactory.decodeResource(main.getResources(), R.drawable.minigame_icon_mask);
        if (maskImage == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(maskImage.getWidth(), maskImage.getHeight(), Bitmap.Config.ARGB_8888);
        if (output == null) {
            return null;
        }
        output.setDensity(mainImage.getDensity());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mainImage, 0, 0, null);
        canvas.drawBitmap(maskImage, 0, 0, paint);
        paint.setXfermode(null);
        return output;
    }

    /**
     * Order matters: local minigames and the views interface have to be set before startPublisher
     * creates the wall, and the replay and listeners below need that wall to exist.
     */
    private void initializeBee7Gamewall() {
        // Debug builds set a fixed test vendor id; release builds pass an empty one.
        if (AppConfig.DEBUG) {
            gameWallPublisherManager.setTestVendorId("outfit7");
        } else {
            gameWallPublisherManager.setTestVendorId("");
        }
        gameWallPublisherManager.setLocalMinigames(minigames);
        gameWallPublisherManager.setBee7GameWallViewsInterface(bee7GameWallViewsInterface);
        gameWallPublisherManager.startPublisher(bee7ApiKey, bee7Scheme, EventBus.getInstance(), new GameWallPublisherManager.RewardInterface() {

            @Override
            public void giveReward(final Reward reward) {
                // Every reward the wall grants goes through onRewardClaim, so scaling and the
                // instant versus deferred choice are made in one place.
                onRewardClaim(reward);
            }
        });

        // If startPublisher produced no wall, nothing is replayed or attached; pending values stay
        // cached, but only the reminder sound path still reads them.
        if (gameWallPublisherManager != null && gameWallPublisherManager.getGameWall() != null) {
            if (remindersSoundPending) {
                remindersSoundPending = false;
                gameWallPublisherManager.getGameWall().toggleRemindersSound(remindersSoundEnabled);
            }
            if (ageGateInfoSet) {
                gameWallPublisherManager.setAgeGate(ageGateHasPassed, ageGateYear);
                gameWallPublisherManager.setUserGender(ageGateGender);
            }
            // storeId comes only from the constructor; the three-argument constructor passes "",
            // which is non-null and still sent.
            if (storeId != null) {
                gameWallPublisherManager.getGameWall().setStoreId(storeId);
            }

            // Installed, uninstalled and opened offers are only logged.
            gameWallPublisherManager.getGameWall().setOnOfferListener(new OnOfferListener() {

                @Override
                public void onOfferDisconnected(String offerId) {
                    Logger.debug(TAG, "debug bee7gamewall GA: Uninstalled %s", offerId);
                }

                @Override
                public void onOfferConnected(String offerId) {
                    Logger.debug(TAG, "debug bee7gamewall GA: Installed %s", offerId);
                }

                @Override
                public void onConnectedOfferClick(String offerId) {
                    Logger.debug(TAG, "debug bee7gamewall GA: Open %s", offerId);
                }
            });
            // Offer refresh requests from the wall are received and ignored.
            gameWallPublisherManager.getGameWall().setExternalOffersRefresh(new GameWallImpl.ExternalOffersRefreshCallback() {
                @Override
                public void refreshOffers(int position, String offerId) {
                }
            });
            gameWallPublisherManager.getGameWall().setRewardListener(new OnRewardIconListener() {

                @Override
                public void onRewardActive(Bee7InnerApp innerApp) {
                    if (innerApp == null) return;
                    // When GameWallManager is enabled it reports reward availability through its
                    // own onRewardActive override, so this one stays silent.
                    if (gameWallManager.isGwEnabled()) {
                        return;
                    }
                    Logger.debug(TAG, "onRewardActive %s", innerApp.isActive());
                    try {
                        EngineHelper.sendMessage("Bee7Publisher", "GameWallRewardAvailable", innerApp.isActive() ? "true" : "false");
                    } catch (Exception e) {
                        Logger.debug(TAG, "onRewardActive failed ", e);
                    }
                }

                @Override
                public void onRewardShow(Bee7InnerApp innerApp) {
                    if (innerApp == null) return;
                    Logger.debug(TAG, "onRewardShow %s", innerApp.isActive());
                    reportGWEvent("show", "gw", false, innerApp);
                }

                @Override
                public void onRewardClick(Bee7InnerApp innerApp) {
                    if (innerApp == null) return;
                    Logger.debug(TAG, "onRewardClick %s", innerApp.isActive());
                    reportGWEvent("click", "gw", false, innerApp);
                }

                @Override
                public void onRewardCollect(Bee7InnerApp innerApp) {
                    if (innerApp == null) return;
                    Logger.debug(TAG, "onRewardCollect %s", innerApp.getAmount());
                    try {
                        // A collected free reward is sent as an instant claim without
                        // gameRewardFactor, then reported with sendTriggered true, unlike show and
                        // click events.
                        Reward reward = gameWallPublisherManager.getGameWall().showFreeReward(innerApp);
                        if (reward != null) {
                            RewardCollection rewards = new RewardCollection(new ArrayList<Reward>());
                            rewards.add(reward);
                            EngineHelper.sendMessage("Bee7Publisher", "OnInstantRewardClaim", rewards.toJson().toString());
                        }
                        reportGWEvent("reward-gw", "gc", true, innerApp);
                    } catch (Exception e) {
                        Logger.debug(TAG, "onRewardShow failed", e);
                    }
                }
            });
        }
    }

    /**
     * Builds one analytics event from the inner app's state; with no tracker it does nothing.
     * Elapsed time is set only when the cooldown is positive and the app is inactive, p1 holds the
     * currency when there is one, p2 is "free" or "video" and p3 is the amount.
     */
    private void reportGWEvent(String action, String category, boolean sendTriggered, Bee7InnerApp innerApp) {
        BigQueryTracker bqTracker = main.getBqTracker();
        if (bqTracker == null) {
            return;
        }
        Logger.debug(TAG, "reportGWEvent %s %s %s", action, innerApp.isActive(), innerApp.getAmount());
        try {
            BigQueryEvent.Builder event = new BigQueryEvent.Builder(category, action);
            if (innerApp.getCoolDownT() > 0 && !innerApp.isActive()) {
                event.setElapsedTime(innerApp.getCoolDownT());
                Logger.debug(TAG, "reportGWEvent coolDT %s", innerApp.getCoolDownT());
            }
            if (innerApp.getCurrency() != null) {
                event.setP1(innerApp.getCurrency());
                Logger.debug(TAG, "reportGWEvent curr %s", innerApp.getCurrency());
            }
            event.setP2(innerApp.isFree() ? "free" : "video");
            event.setP3(innerApp.getAmount());
            // Errors while building or adding the event are logged and dropped so the reward flow
            // that called this goes on.
            bqTracker.addEvent(event.build(main), sendTriggered);
        } catch (Exception e) {
            Logger.debug(TAG, "reportGWEvent failed", e);
        }
    }

    /**
     * Skipped entirely while the wall does not exist; StartPublisher covers that case through
     * setLocalMinigames.
     */
    private void updateMinigames(final List<Bee7InnerAppImpl> minigames) {
        if (gameWallPublisherManager.getGameWall() != null) {
            runOnUiThreadCustom(new Runnable() {
                @Override
                public void run() {
                    // Java generics do not accept a List of Bee7InnerAppImpl as a List of
                    // AppOffer, so the elements are copied into a new list.
                    List<AppOffer> ao = new ArrayList<>();
                    if (minigames != null) {
                        for (AppOffer a : minigames) {
                            ao.add(a);
                        }
                        gameWallPublisherManager.getGameWall().updateMiniGames(ao);
                    }
                }
            });
        }
    }

    public boolean isGameWallVisible() {
        // Asks whichever wall was opened last, and gives false when there is no publisher manager.
        if (o7GwOpened) {
            return gameWallManager.isGwVisible();
        } else if (gameWallPublisherManager != null) {
            return gameWallPublisherManager.isGameWallVisible();
        } else {
            return false;
        }
    }

    public void setBee7GameWallViewsInterface(Bee7GameWallViewsInterface bee7GameWallViewsInterface) {
        this.bee7GameWallViewsInterface = bee7GameWallViewsInterface;
    }

    /**
     * Intentionally empty.
     */
    public void updateExternalOffers() {
    }

    /**
     * The whole update is skipped when the publisher manager is null, even though GameWallManager
     * would also receive the payload.
     */
    public void updatePromoConfiguration(final String payload) {
        if (gameWallPublisherManager != null) {
            runOnUiThreadCustom(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the payload is not a JSON object, GameWallManager's grid is left
                        // alone, but the raw payload still goes to the publisher manager.
                        gameWallManager.updateGrid(new JSONObject(payload));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    gameWallPublisherManager.updatePromoConfiguration(payload);
                }
            });
        }
    }

    /**
     * Creates the dialog only for the publisher wall and returns false only if building or showing
     * it throws. When GameWallManager is enabled it returns true without creating one.
     */
    protected boolean openGameWallDialog() {
        if (!gameWallManager.isGwEnabled()) {
            // the dialog is used only by the publisher game wall
            try {
                // A wall dialog still open from an earlier show is closed before it is replaced.
                if (shownDialog != null) {
                    shownDialog.dismiss();
                }
                // Fullscreen, non-cancelable dialog with a transparent window; back presses go to
                // the publisher manager instead of closing it.
                shownDialog = new ImmersiveDialog(main, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                    @Override
                    public void onBackPressed() {
                        gameWallPublisherManager.onBackPressed();
                    }

                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        super.onWindowFocusChanged(hasFocus);
                        // On API 19 and later, regaining focus copies the owner activity's system
                        // UI flags to the dialog, so its bars stay in the same hidden or shown
                        // state as the game.
                        if (Build.VERSION.SDK_INT >= 19 && getOwnerActivity() != null && hasFocus) {
                            getWindow().getDecorView().setSystemUiVisibility(getOwnerActivity().getWindow().getDecorView().getSystemUiVisibility());
                        }
                    }
                };

                shownDialog.setContentView(R.layout.soft_view_placeholder);
                shownDialog.setCancelable(false);
                shownDialog.setOwnerActivity(main);
                shownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(final DialogInterface dialog, final int keycode, final KeyEvent event) {
                        // The first press of the search key is consumed so it cannot interrupt the
                        // wall; repeats and all other keys pass through.
                        if (keycode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                });
                shownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                shownDialog.show();
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to open dialog", e);
                return false;
            }
        }
        return true;
    }

    /**
     * GameWallManager gets the raw JSON; the publisher wall instead gets it wrapped as a single
     * external offer.
     */
    public void nativeAdLoaded(String jsonFunnet) {
        if (gameWallManager.isGwEnabled()) {
            gameWallManager.setNativeAdLoaded(true, jsonFunnet);
        } else if (gameWallPublisherManager != null && gameWallPublisherManager.getGameWall() != null) {
            Bee7ExternalOfferImpl base = new Bee7ExternalOfferImpl(jsonFunnet, null, jsonFunnet, false, "", "", null);
            List<AppOffer> offers = new ArrayList<>(1);
            offers.add(base);
            gameWallPublisherManager.getGameWall().updateExternalOffers(offers);
        }
    }

    public void nativeAdLoadFail() {
        if (gameWallManager.isGwEnabled()) {
            gameWallManager.setNativeAdLoaded(false, "");
        } else if (gameWallPublisherManager != null && gameWallPublisherManager.getGameWall() != null) {
            // On failure the publisher wall's external offers are replaced with null.
            gameWallPublisherManager.getGameWall().updateExternalOffers(null);
        }
    }

    public void nativeAdClosed() {
        if (gameWallManager.isGwEnabled()) {
            gameWallManager.setNativeAdClose();
        } else if (gameWallPublisherManager != null && gameWallPublisherManager.getGameWall() != null) {
            gameWallPublisherManager.getGameWall().externalOfferWillClose();
        }
    }

    @Override
    public void onGameWallAvailable(boolean available) {
        // Availability is sent from here only when GameWallManager is enabled; event 12001 covers
        // the publisher path.
        if (gameWallManager.isGwEnabled()) {
            EngineHelper.sendMessage("Bee7Publisher", "GameWallAvailable", String.valueOf(available));
        }
    }

    @Override
    public boolean onMiniGameClick(final String name) {
        // The GameWallManager counterpart of openMinigame; it does not set closeToMinigame, which
        // only the publisher wall's hideView reads.
        hideGameWallAdBanner();
        EngineHelper.sendMessage("Bee7Publisher", "OpenMinigame", name);
        return false;
    }

    @Override
    public void startLoadingNativeAd() {
        if (main.getAdManager() != null) {
            main.getAdManager().fetchNativeAd(main);
        }
    }

    @Override
    public boolean isNativeAdValid() {
        if (main.getAdManager() != null) {
            return main.getAdManager().isNativeAdLoaded();
        }
        return false;
    }

    @Override
    public boolean showNativeAdInViews(Map<String, View> views, Map<String, Object> assets) {
        if (main.getAdManager() != null) {
            return main.getAdManager().showNativeAd(main, views, assets);
        }
        return false;
    }

    @Override
    public void closeNativeAd() {
        if (main.getAdManager() != null) {
            main.getAdManager().closeNativeAd();
        }
    }

    @Override
    public boolean onGameWallWillClose() {
        // Unlike the publisher wall's close, this path always sends CloseGameWall, with no
        // minigame check.
        hideGameWallAdBanner();

        EngineHelper.sendMessage("Bee7Publisher", "CloseGameWall", "");
        return false;
    }

    @Override
    public void onRewardCollect(JSONObject json) {
        // A null payload is dropped; otherwise the JSON goes to the engine as is, without
        // gameRewardFactor.
        if (json == null) {
            return;
        }

        EngineHelper.sendMessage("Bee7Publisher", "OnInstantRewardClaim", json.toString());
    }

    @Override
    public void onRewardActive(boolean active) {
        EngineHelper.sendMessage("Bee7Publisher", "GameWallRewardAvailable", Boolean.toString(active));
    }

    @Override
    public void onGameWallClose() {
        EngineHelper.sendMessage("Bee7Publisher", "OnGameWallClose", "");
    }

    @Override
    public void loadAds() {
        // Ad loading reports back through this object, and onAdsLoaded passes the result to
        // GameWallManager's grid.
        Bee7Ads.loadAds(main, bee7ApiKey, this);
    }

    @Override
    public void onAdImpression(String ads) {
        Bee7Ads.onAdImpression(ads);
    }

    @Override
    public void onAdClick(String ads) {
        Bee7Ads.onAdClick(ads);
    }

    @Override
    public void onAdsLoaded(String ads) {
        // Loaded ads and ad links are used only by GameWallManager's wall and are ignored when it
        // is disabled.
        if (gameWallManager != null && gameWallManager.isGwEnabled()) {
            gameWallManager.updateAds(ads);
        }
    }

    @Override
    public void onOpenAdUrl(String url) {
        if (gameWallManager != null && gameWallManager.isGwEnabled()) {
            gameWallManager.openAdUrl(url);
        }
    }

    @Override
    public void showGameWallAdBanner(FrameLayout frame) {
        // The ad banner belongs only to GameWallManager's wall, so show and hide do nothing when
        // it is disabled.
        if (gameWallManager != null && gameWallManager.isGwEnabled()) {
            main.getAdManager().showGameWallBanner(frame);
        }
    }

    @Override
    public void hideGameWallAdBanner() {
        if (gameWallManager != null && gameWallManager.isGwEnabled()) {
            main.getAdManager().hideGameWallBanner();
        }
    }

    @Override
    public void onGameWallShowRequest() {

    }

    public GameWallManager getGameWallManager() {
        return gameWallManager;
    }
}
