/*
 * The game's side of news: auto readiness and pending downloads, whether to reset on start, manual
 * news updates and skipped opens, on top of closes and clicks.
 */
package com.ixtenix.promo.news;

public interface OnNewsPluginController extends OnNewsController {

    void onAutoNewsReady(boolean isNewsReady);

    void onAutoNewsPending(boolean isNewsPending);

    boolean onAutoNewsResetOnStart();

    void onManualNewsReady(String placements);

    void onManualNewsBtnUpdate(String imageUrl, String effect);

    void onNewsCanceled();
}
