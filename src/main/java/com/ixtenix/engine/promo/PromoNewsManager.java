/*
 * Connects the news plugin to the engine in both directions. App lifecycle calls are passed
 * straight to the NewsPlugin on the caller's thread. Engine-invoked methods marked @EngineCallback
 * post their plugin call to the UI thread, so they return before the plugin runs. In the other
 * direction, the plugin's ready, closed, canceled and button notices arrive through the controller
 * interfaces. Each is turned into a string message on the "PromoNewsPlugin" interface. initNews
 * hands this instance and the engine's tracker to the plugin, and the plugin is built once in the
 * constructor.
 */
package com.ixtenix.engine.promo;

import com.ixtenix.engine.EngineCallback;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.NewsPlugin;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsPluginController;
import com.ixtenix.promo.news.interstitial.InterstitialNewsManager;
import com.ixtenix.promo.news.manual.ManualNewsManager;
import com.ixtenix.talkingfriends.event.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoNewsManager implements EventListener, OnNewsController, OnNewsPluginController {

    private static final String NATIVE_INTERFACE = "PromoNewsPlugin";
    private static final String TAG = "PromoNewsManager";

    private EngineHelper main;
    private NewsPlugin newsPlugin;

    public PromoNewsManager(EngineHelper main) {
        this.main = main;
        newsPlugin = new NewsPlugin(main);
    }

    @Override
    public void onNewsClosed(NewsManager newsManager) {
        // Any close from a manual or interstitial manager is reported as manual, and any other
        // NewsManager subclass reports false.
        boolean isManual = newsManager instanceof ManualNewsManager || newsManager instanceof InterstitialNewsManager;
        Logger.debug(TAG, "onNewsClosed, manual: " + isManual);
        setNewsClosed(isManual);
    }


    @Override
    public void onNewsCreativeClicked(NewsInteraction newsInteraction, NewsContext newsContext, NewsCreativeHandler newsCreativeHandler) {
        // Click handling is left to the interaction itself, with the engine helper passed as its
        // context.
        newsInteraction.clicked(newsContext, newsCreativeHandler, main);
    }


    public void onGridReady() {
        newsPlugin.onGridReady();

    }

    public void onFirstSceneInit() {
        newsPlugin.onFirstSceneInit();
    }

    public void onAppResume() {
        newsPlugin.onAppResume();
    }

    public void onAppPause(boolean exiting) {
        newsPlugin.onAppPause(exiting);
    }

    @EngineCallback
    public void initNews() {
        // The plugin is set up on the UI thread, so initNews returns before initialization has
        // happened.
        EngineHelper.runOnUiThreadCustom(new Runnable() {

            @Override
            public void run() {
                newsPlugin.initNews(PromoNewsManager.this, main.getBqTracker());
            }
        });
    }

    @EngineCallback
    public void openManualNews() {
        EngineHelper.runOnUiThreadCustom(new Runnable() {

            @Override
            public void run() {
                newsPlugin.openManualNews();
            }
        });
    }

    @EngineCallback
    public void openManualNewsOnPlacement(final String placement) {
        Logger.debug(TAG, "openManualNewsOnPlacement %s", placement);
        EngineHelper.runOnUiThreadCustom(new Runnable() {

            @Override
            public void run() {
                newsPlugin.openManualNewsOnPlacement(placement);
            }
        });
    }

    /**
     * Kept as an engine entry point, but the call does nothing.
     */
    @EngineCallback
    public void manualNewsButtonVisible() {
    }

    @EngineCallback
    public void openAutoNews() {
        Logger.debug(TAG, "openAutoNews");
        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                newsPlugin.openAutoNews();
            }
        });
    }

    public void openInterstitialNews() {
        Logger.debug(TAG, "openInterstitialNews");
        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                newsPlugin.openInterstitialNews();
            }
        });
    }

    @EngineCallback
    public void onBackPressed() {
        EngineHelper.runOnUiThreadCustom(new Runnable() {

            @Override
            public void run() {
                newsPlugin.onBackPressed();
            }
        });
    }

    /**
     * No bus event is acted on here.
     */
    @Override
    public void onEvent(int event, Object data) {

    }

    protected void setNewsReady(boolean isNewsReady) {
        // The payload is the literal text "true" or "false".
        EngineHelper.sendMessage(NATIVE_INTERFACE, "SetNewsReady", Boolean.toString(isNewsReady));
    }

    protected void setNewsPending(boolean isNewsPending) {
        EngineHelper.sendMessage(NATIVE_INTERFACE, "SetNewsPending", Boolean.toString(isNewsPending));
    }

    protected void updateManualNewsButton(String image, String iconName) {
        try {
            Logger.debug(TAG, "Update manual news button: %s, %s", image, iconName);
            JSONObject data = new JSONObject();
            // Null arguments become empty strings, so both keys are always present. Readiness
            // depends only on image: with image null and iconName "x", the button update carries
            // {"img":"","effect":"x"} and "SetManualNewsReady" carries "false".
            data.put("img", image != null ? image : "");
            data.put("effect", iconName != null ? iconName : "");
            EngineHelper.sendMessage(NATIVE_INTERFACE, "UpdateManualNewsButton", data.toString());
            EngineHelper.sendMessage(NATIVE_INTERFACE, "SetManualNewsReady", Boolean.toString(image != null));
        } catch (JSONException e) {
            Logger.debug(TAG, "Failed to update button data", e);
        }
    }

    protected void setNewsClosed(boolean isManualNewsClosing) {
        Logger.debug(TAG, "Set news closed: %s", isManualNewsClosing);
        EngineHelper.sendMessage(NATIVE_INTERFACE, "SetNewsClosed", Boolean.toString(isManualNewsClosing));
    }

    protected void setNewsCanceled() {
        Logger.debug(TAG, "Set news canceled");
        // This uses a different sendMessage overload, with a message name and an empty payload but
        // no interface target.
        EngineHelper.sendMessage("_NativeDialogCancelled", "");
    }

    protected void setManualNewsReadyForPlacements(String placements) {
        Logger.debug(TAG, "Set manual news ready for: %s", placements);
        // A null list sends nothing, while an empty string is still forwarded.
        if(placements == null) {
            return;
        }
        EngineHelper.sendMessage(NATIVE_INTERFACE, "SetManualNewsReadyForPlacements", placements);
    }

    @Override
    public void onAutoNewsReady(boolean isNewsReady) {
        setNewsReady(isNewsReady);
    }

    /**
     * Pending notices from the plugin are dropped, and setNewsPending is not called from here.
     */
    @Override
    public void onAutoNewsPending(boolean isNewsPending) {
    }


    @Override
    public boolean onAutoNewsResetOnStart() {
        // The plugin is always told not to reset auto news on start.
        return false;
    }


    @Override
    public void onManualNewsReady(String placements) {
        setManualNewsReadyForPlacements(placements);
    }

    @Override
    public void onManualNewsBtnUpdate(String imageUrl, String effect) {
        updateManualNewsButton(imageUrl, effect);
    }

    @Override
    public void onNewsCanceled() {
        setNewsCanceled();
    }

}
