/*
 * Connects the engine to a GameWallManager and reports the wall's callbacks back to the engine
 * through EngineHelper.sendMessage. Most public entry points post their work to the UI thread with
 * runOnUiThreadCustom. openGameWall hides the banner, shows the wall in a dialog and pauses a
 * Unity engine; the close callbacks clear the open flag and resume it. The volatile o7GwOpened
 * flag is the shared state: it gates back-press forwarding and visibility. Native-ad and banner
 * requests from the manager go to the engine's ad manager whenever one exists.
 */
package com.ixtenix.engine.gamewall;

import android.view.View;
import android.widget.FrameLayout;

import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamewall.GameWallInterface;
import com.ixtenix.gamewall.GameWallManager;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameWallPlugin implements EventListener, GameWallInterface {

    private static final String TAG = GameWallPlugin.class.getSimpleName();

    private EngineHelper main;
    private GameWallManager gameWallManager;
    /**
     * Volatile because the UI-thread runnables write it while callers of isGameWallVisible and
     * isO7GwOpened may read it from other threads.
     */
    private volatile boolean o7GwOpened;

    public GameWallPlugin(EngineHelper mainRef) {
        this.main = mainRef;
        this.o7GwOpened = false;
        // The manager gets this object as its GameWallInterface, so its callbacks land in the
        // methods below. Only the back-press event may be registered, because onEvent throws for
        // any other event.
        gameWallManager = new GameWallManager(main, this, mainRef.getBqTracker());
        // -10: main activity back pressed
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_BACK_PRESSED, this);
    }

    /**
     * The result is always true and openGameWall ignores it. The flag is set before the dialog is
     * shown, so back presses and visibility checks treat the wall as open from then on.
     */
    private boolean checkAndOpenSoftView() {
            o7GwOpened = true;
            gameWallManager.showInDialog(main);

            // Only a Unity engine is paused. onGameWallWillClose, onMiniGameClick and
            // onGameWallClose do the matching resume.
            if (main.isUnityEngine()) {
                main.pauseEngine();
            }

            return true;
    }

    /**
     * This does not resume the engine itself; a paused Unity engine is resumed only in the
     * callbacks that resume it.
     */
    private void checkAndCloseSoftView() {
        o7GwOpened = false;
        gameWallManager.hide();
    }

    public void StartPublisher(final String minigames) {

        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // The minigame list is set before start in the same UI-thread task, so the manager
                // starts with the list it was given.
                gameWallManager.updateMinigames(minigames);
                gameWallManager.start();
            }
        });

    }

    public void UpdateMinigames(final String minigames) {
        // Unlike StartPublisher, this runs on the calling thread and does not post to the UI
        // thread.
        gameWallManager.updateMinigames(minigames);
    }


    public void SetOfferTypes(final int offerType) {
        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallManager != null) {
                    // Only offerType 0 allows native ads. For example, 1 or -1 passes false.
                    gameWallManager.setNativeAdAllowed(offerType == 0);
                }
            }
        });
    }

    @Override
    public void onEvent(int event, Object data) {
        switch (event) {
            case CommonEvents.MAIN_ACTIVITY_ON_BACK_PRESSED:
                Logger.debug(TAG, "debug GameWallPlugin MAIN_ACTIVITY_ON_BACK_PRESSED called");
                // Back presses are forwarded only while the flag is set; otherwise this plugin
                // ignores them.
                if (o7GwOpened) {
                    gameWallManager.onBackPressed();
                }
                break;
            default:
                // Any event other than the back press fails loudly instead of being dropped.
                throw new IllegalStateException("Unhandeled action: " + event);
        }
    }

    public void ShowGameWall() {
        Logger.debug(TAG, "debug GameWallPlugin.ShowGameWall() called");
        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                openGameWall();
            }
        });
    }

    public void HideGameWall() {
        Logger.debug(TAG, "debug GameWallPlugin.HideGameWall() called");
        final GameWallPlugin plugin = this;
        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                plugin.checkAndCloseSoftView();
            }
        });
    }

    public void ToggleSfxSound(final boolean enabled) {

        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallManager != null) {
                    gameWallManager.toggleGameSoundSetting(enabled);
                }
            }
        });
    }

    /**
     * Runs on the calling thread; ShowGameWall is the wrapper that posts it to the UI thread.
     */
    public void openGameWall() {

        Logger.debug(TAG, "debug GameWallPlugin.openGameWall() called");
        // HIDES BANNER WHEN OPENING PROMO PAGES
        this.main.ShowBanner(false);

        if (gameWallManager != null) {
            checkAndOpenSoftView();
        } else {
            // With no manager the wall cannot open, so the engine is told the dialog was
            // cancelled.
            EngineHelper.sendMessage("_NativeDialogCancelled", "");
        }
    }

    /**
     * Return GW visibility.
     *
     * @return false if the game wall is not opened.
     */
    public boolean isGameWallVisible() {
        // Visible only when the flag is set and the manager also reports the wall as visible.
        if (this.o7GwOpened) {
            return gameWallManager.isGwVisible();
        } else {
            return false;
        }
    }

    public boolean isO7GwOpened() {
        return this.o7GwOpened;
    }

    public void updatePromoConfiguration(final String jsonGrid) {
        if (gameWallManager != null) {
            EngineHelper.runOnUiThreadCustom(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Parsing happens on the UI thread. If the JSON is malformed, the stack
                        // trace is printed and updateGrid is not called.
                        gameWallManager.updateGrid(new JSONObject(jsonGrid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void nativeAdLoaded(final String json) {
        // This call and the two native-ad calls below run on the calling thread, without the null
        // check used elsewhere.
        gameWallManager.setNativeAdLoaded(true, json);
    }

    public void nativeAdLoadFail() {
        // A failed load passes an empty string in place of the ad JSON.
        gameWallManager.setNativeAdLoaded(false, "");
    }

    public void nativeAdClosed() {
        gameWallManager.setNativeAdClose();
    }

    /*
     * GameWallInterface METHODS BEGINS
     */
    @Override
    public void onGameWallAvailable(boolean available) {
        // The engine receives the flag as the text "true" or "false".
        EngineHelper.sendMessage("GameWallPlugin", "GameWallAvailable", String.valueOf(available));
    }

    @Override
    public void onGameWallShowRequest() {
    }
    @Override
    public boolean onGameWallWillClose() {
        // This clears the flag, hides the ad banner, resumes a Unity engine and sends
        // CloseGameWall. onGameWallClose does the same clearing and resume but sends
        // OnGameWallClose.
        o7GwOpened = false;

        hideGameWallAdBanner();

            if (main.isUnityEngine()) {
                main.resumeEngine();
            }
            EngineHelper.sendMessage("GameWallPlugin", "CloseGameWall", "");

        return false;
    }

    @Override
    public boolean onMiniGameClick(String miniGameID) {

        // Opening a minigame resumes the engine but leaves o7GwOpened unchanged.
        hideGameWallAdBanner();

        EngineHelper.sendMessage("GameWallPlugin", "OpenMinigame", miniGameID);
        if (main.isUnityEngine()) {
            main.resumeEngine();
        }
        return false;
    }

    @Override
    public void startLoadingNativeAd() {
        if (main.getAdManager() != null) {
            main.getAdManager().fetchNativeAd(this.main);
        }
    }

    @Override
    public boolean isNativeAdValid() {
        if (main.getAdManager() != null) {
            return main.getAdManager().isNativeAdLoaded();
        } else {
            return false;
        }
    }

    @Override
    public boolean showNativeAdInViews(Map<String, View> nativeAdViews, Map<String, Object> nativeAdInfo) {
        if (main.getAdManager() != null) {
            return main.getAdManager().showNativeAd(
                    this.main,
                    nativeAdViews,
                    nativeAdInfo);
        } else {
            return false;
        }
    }

    @Override
    public void closeNativeAd() {
        if (main.getAdManager() != null) {
            main.getAdManager().closeNativeAd();
        }
    }

    @Override
    public void onRewardCollect(JSONObject instantReward) {
        // A null reward is dropped and the engine receives no message.
        if (instantReward == null) {
            return;
        }

        EngineHelper.sendMessage("GameWallPlugin", "OnInstantRewardClaim", instantReward.toString());

    }

    @Override
    public void onRewardActive(boolean rewardActive) {
        EngineHelper.sendMessage("GameWallPlugin", "GameWallRewardAvailable", Boolean.toString(rewardActive));
    }

    @Override
    public void onGameWallClose() {
        o7GwOpened = false;

        // GW closed, resuming Engine
        if (main.isUnityEngine()) {
            main.resumeEngine();
        }

        EngineHelper.sendMessage("GameWallPlugin", "OnGameWallClose", "");
    }

    @Override
    public void showGameWallAdBanner(FrameLayout adContainer) {
        // The banner is shown only when a manager and an ad manager exist and neither
        // FunNetworks.getIapu nor isPayingUserOnBackend returns true.
        if (this.gameWallManager != null && !FunNetworks.getIapu() && !FunNetworks.isPayingUserOnBackend(main.getApplicationContext()) && main.getAdManager() != null) {
            main.getAdManager().showGameWallBanner(adContainer);
        }
    }

    @Override
    public void hideGameWallAdBanner() {
        // This uses the same conditions as showGameWallAdBanner, so no hide call is made when
        // those checks fail.
        if (this.gameWallManager != null && !FunNetworks.getIapu() && !FunNetworks.isPayingUserOnBackend(main.getApplicationContext()) && main.getAdManager() != null) {
            main.getAdManager().hideGameWallBanner();
        }
    }
}
