/*
 * Top settings layer for this build. It turns the game center off and returns none, turns offers
 * on, blocks the app's own push, and gives the market grid suffix "-baidu".
 */
package com.ixtenix.herodash.settings;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.game.GameCenter;

public class AppSettings extends IAPSettings {

    @Override
    public boolean useGameCenter() {
        return false;
    }

    @Override
    public GameCenter getGameCenter(final Activity activity) {
        return null;
    }


    @Override
    public boolean useOffers() {
        return true;
    }

    @SuppressWarnings("all")
    @Override
    public boolean allowPush(Context context) {
        boolean useOwnPush = false;
        return useOwnPush;
    }

    // Baidu market specific product
    @Override
    public String getMarketSpecificGridString() {
        return "-baidu";

    }

}
