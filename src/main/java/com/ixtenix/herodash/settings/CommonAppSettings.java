/*
 * Base settings layer that builds the billing and game center services. Each call makes a new
 * instance wired to the shared EventBus singleton. AppSettings overrides getGameCenter, so this
 * one is not used there.
 */
package com.ixtenix.herodash.settings;

import android.app.Activity;

import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.store.settings.BaseStoreSettings;
import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.game.GameCenterImpl;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.impl.PurchaseManagerImpl;
import com.ixtenix.talkingfriends.event.EventBus;

public class CommonAppSettings extends BaseStoreSettings {

    @Override
    public PurchaseManager getPurchaseManager(EngineHelper engineHelper) {
        // The purchase manager also gets the engine's tracker from the same helper.
        return new PurchaseManagerImpl(engineHelper, EventBus.getInstance(), engineHelper.getBqTracker());
    }

    @Override
    public GameCenter getGameCenter(final Activity activity) {
        return new GameCenterImpl(activity, EventBus.getInstance());
    }
}
