/*
 * Callbacks from a news manager when its dialog closes or a creative is clicked.
 */
package com.ixtenix.promo.news;

public interface OnNewsController {

    void onNewsClosed(NewsManager newsManager);

    void onNewsCreativeClicked(NewsInteraction newsInteraction, NewsContext newsContext, NewsCreativeHandler newsCreativeHandler);
}
