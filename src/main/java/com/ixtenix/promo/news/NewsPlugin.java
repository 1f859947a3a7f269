/*
 * The game calls into news through this class. initNews builds one grid proxy, one image pool, a
 * "news" folder in the app cache, and the auto, manual and interstitial managers, all sharing the
 * pool, folder and proxy. On resume a news session starts through NewsHelper, and when it reports
 * a new one, auto news is offered again; on pause the session ends. The open calls go to the
 * matching manager, and a back press is offered to each manager in turn. The grid check results
 * the proxy reports here are only logged.
 */
package com.ixtenix.promo.news;

import android.app.Activity;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.promo.news.interstitial.InterstitialNewsManager;
import com.ixtenix.promo.news.manual.ManualNewsManager;

import java.io.File;
import java.util.Date;

/**
 * The news front: after initNews it reads the news sections of the stored grid whenever the grid
 * is ready and opens the auto, manual and interstitial news. Calls before initNews are ignored.
 */
public class NewsPlugin implements GridDataEventReporter {

    private static final String TAG = "NewsPlugin";

    private final Activity activity;
    private final NewsHelper newsHelper;

    private OnNewsPluginController controller;
    private NewsGridDataProxy gridDataProxy;
    private NewsManager autoNewsManager;
    private ManualNewsManager manualNewsManager;
    private InterstitialNewsManager interstitialNewsManager;

    public NewsPlugin(Activity activity) {
        this.activity = activity;
        newsHelper = new NewsHelper(activity);
    }

    /**
     * Reads the grid stored before this call at once.
     */
    public void initNews(OnNewsPluginController controller, BigQueryTracker bigQueryTracker) {
        // gridDataProxy is assigned last, so it serves as the initialized flag. A second call
        // keeps the first controller and managers.
        if (gridDataProxy != null) {
            Logger.debug(TAG, "News already initialized");
            return;
        }
        this.controller = controller;

        NewsGridDataProxy proxy = new NewsGridDataProxy();
        proxy.setContext(activity);
        proxy.setGridDataEventReporter(this);
        // The proxy is set up before the managers register on it.
        proxy.init();

        PromoCreativeImageHandlerPool imageHandlerPool = new PromoCreativeImageHandlerPool();
        // All three managers share this pool and cache folder.
        String cacheDirPath = new File(activity.getCacheDir(), "news").getPath();
        autoNewsManager = new NewsManager(activity, controller, bigQueryTracker, proxy, imageHandlerPool, cacheDirPath);
        manualNewsManager = new ManualNewsManager(activity, controller, bigQueryTracker, proxy, imageHandlerPool, cacheDirPath);
        interstitialNewsManager = new InterstitialNewsManager(activity, controller, bigQueryTracker, proxy, imageHandlerPool, cacheDirPath);
        gridDataProxy = proxy;

        // Called only after all three managers are registered on the proxy, so each one receives
        // the stored data.
        proxy.onGridReady();
    }

    public void onGridReady() {
        if (gridDataProxy == null) {
            Logger.debug(TAG, "onGridReady before initNews");
            return;
        }
        gridDataProxy.onGridReady();
    }

    /**
     * When the controller asks for it, the game's start offers the auto news again even within a
     * news session.
     */
    public void onFirstSceneInit() {
        // autoNewsManager and controller are set together in initNews, so this null check also
        // covers controller.
        if (autoNewsManager != null && controller.onAutoNewsResetOnStart()) {
            autoNewsManager.onNewSession();
        }
    }

    public void onAppResume() {
        // startSession runs first, so sessions are tracked even before initNews; only the manager
        // call depends on it.
        if (newsHelper.startSession() && autoNewsManager != null) {
            autoNewsManager.onNewSession();
        }
    }

    public void onAppPause(boolean exiting) {
        Logger.debug(TAG, "onAppPause, exiting: %s", exiting);
        // The session ends on every pause, whether the app is exiting or not.
        newsHelper.endSession();
    }

    public void openManualNews() {
        if (manualNewsManager != null) {
            // A null placement is passed as the news context's placement.
            manualNewsManager.open(null);
        }
    }

    public void openManualNewsOnPlacement(String placement) {
        if (manualNewsManager != null) {
            manualNewsManager.openOnPlacement(placement);
        }
    }

    public void openAutoNews() {
        if (autoNewsManager != null) {
            autoNewsManager.open(null);
        }
    }

    public void openInterstitialNews() {
        if (interstitialNewsManager != null) {
            interstitialNewsManager.open(null);
        }
    }

    public boolean onBackPressed() {
        // The three managers are created together, so the auto check covers all of them. The ||
        // chain stops at the first manager that closed a dialog.
        return autoNewsManager != null && (autoNewsManager.onBackPressed() || manualNewsManager.onBackPressed()
                || interstitialNewsManager.onBackPressed());
    }

    /**
     * The grid check callbacks only log here.
     */
    @Override
    public void onAppUpdate(String appVersion) {
        Logger.debug(TAG, "App updated to %s: stored news times cleared", appVersion);
    }

    @Override
    public void onMissingDataTimestampError() {
        Logger.warning(TAG, "Grid without timestamp: news data not taken");
    }

    @Override
    public void onOlderDataError(Date lastDataTime) {
        Logger.warning(TAG, "Grid older than the one of %s", lastDataTime);
    }

    @Override
    public void onDataOk(boolean isFreshData) {
        Logger.debug(TAG, "Grid data ok, fresh: %s", isFreshData);
    }
}
