/*
 * Callback a preparer runs when it has finished preparing its creatives.
 */
package com.ixtenix.promo.news;

public interface OnNewsPrepared {

    void onPreparerDone();
}
