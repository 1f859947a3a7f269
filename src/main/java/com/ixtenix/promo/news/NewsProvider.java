package com.ixtenix.promo.news;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

/**
 * Public news proxy API with static functions for fetching and showing
 * the news screen.
 */
public class NewsProvider {

    /**
     * Controller notified about news events.
     */
    private static OnNewsProvider controller;

    /**
     * Context instance for playing news.
     */
    private Context context;

    /**
     * News plugin instance created with context.
     */
    private static NewsPlugin newsPlugin;

    /**
     * Singleton instance.
     */
    private static NewsProvider instance;

    private BigQueryTracker bigQueryTracker;

    /**
     * Sole private constructor.
     *
     * @param context    Context instance used for this instance.
     * @param controller Controller for handling certain events.
     */
    private NewsProvider(Context context, OnNewsProvider controller) {
        // The controller is static, so constructing any instance replaces the controller for every
        // caller.
        this.context = context;
        NewsProvider.controller = controller;
    }

    /**
     * Initialize this proxy with context given by user. Each call replaces
     * the previous instance and controller.
     *
     * @param context Context instance used for this application.
     */
    public static void init(Context context, OnNewsProvider controller, BigQueryTracker bigQueryTracker) {
        // Replaces the instance but leaves an existing newsPlugin in place, so later calls keep
        // using the plugin built from the earlier context.
        instance = new NewsProvider(context, controller);
        instance.bigQueryTracker = bigQueryTracker;
    }

    /**
     * Preload news.
     */
    public static void fetch() {
        // Does nothing until init has been called.
        if (instance == null) {
            return;
        }

        if (newsPlugin == null) {
            // The context passed to init must be an Activity; otherwise this cast throws
            // ClassCastException.
            newsPlugin = new NewsPlugin((Activity) instance.context);
            newsPlugin.initNews(instance.bigQueryTracker);
        }

        newsPlugin.fetchInterstitialNews();
    }

    /**
     * Show the news.
     */
    public static void show() {
        // Requires fetch (or setNewsPlugin) to have created the plugin first; otherwise newsPlugin
        // is null and this throws.
        if (instance == null) {
            return;
        }

        newsPlugin.openInterstitialNews();
    }

    public static void readyToShow() {
        if (instance == null) {
            return;
        }

        // Copies the static field into a local so the null check and the call use the same
        // controller even if init replaces it in between.
        final OnNewsProvider currentController = controller;
        if (currentController != null) {
            currentController.onReadyToShow(true);
        }
    }

    public static void showFailed() {
        // Unlike readyToShow, these notifications do not require init and only check the
        // controller.
        final OnNewsProvider currentController = controller;
        if (currentController != null) {
            currentController.onShowFailed();
        }
    }

    public static void loadFailed() {
        final OnNewsProvider currentController = controller;
        if (currentController != null) {
            currentController.onLoadFailed();
        }
    }

    public static void willClose() {
        final OnNewsProvider currentController = controller;
        if (currentController != null) {
            currentController.onWillClose();
        }
    }

    public static void adShowSuccess() {
        final OnNewsProvider currentController = controller;
        if (currentController != null) {
            currentController.onAdShowSuccess();
        }
    }

    public static void onNewsClick() {
        final OnNewsProvider currentController = controller;
        if (currentController != null) {
            currentController.onNewsClick();
        }
    }

    /**
     * Package-private; lets fetch be skipped by supplying a plugin directly.
     */
    static void setNewsPlugin(NewsPlugin newsPlugin) {
        NewsProvider.newsPlugin = newsPlugin;
    }

}
