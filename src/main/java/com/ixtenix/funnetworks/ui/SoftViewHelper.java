package com.ixtenix.funnetworks.ui;

import android.app.Dialog;

/**
 * A view shown over the game, in the given dialog when one is set.
 */
public interface SoftViewHelper {

    boolean canShow();

    void setDialog(Dialog dialog);

    void show();

    void hide();

    /**
     * True when the view consumed the back press.
     */
    boolean onBackPressed();

    void onBannerHeightChange(int bannerHeight);
}
