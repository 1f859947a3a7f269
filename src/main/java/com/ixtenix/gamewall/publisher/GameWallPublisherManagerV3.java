package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The Bee7 wall's soft view for this SDK version: the host implements the wall's callbacks.
 */
public abstract class GameWallPublisherManagerV3 extends GameWallPublisherManager {

    public GameWallPublisherManagerV3(Activity activity, ViewGroup placeholderViewGroup) {
        // Adds nothing to its parent; both arguments pass straight through.
        super(activity, placeholderViewGroup);
    }
}
