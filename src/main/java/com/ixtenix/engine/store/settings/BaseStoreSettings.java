/*
 * Base store configuration with defaults that subclasses override per market: offers on, game
 * center, push and the loading-screen logo off, and an empty grid string. Each subclass must
 * supply its purchase manager and game center.
 */
package com.ixtenix.engine.store.settings;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.talkingfriends.billing.PurchaseManager;

public abstract class BaseStoreSettings {

	// flag to control the use of promotional offers on various platforms
	public boolean useOffers() {
		return true;
	}

	public abstract PurchaseManager getPurchaseManager(EngineHelper helper);

	public boolean useGameCenter() {
		return false;
	}

	public abstract GameCenter getGameCenter(Activity activity);

	public String getMarketSpecificGridString() {
		return "";
	}

	/**
	 * Read by SplashView.setSplashProgress to show the alternative logo and images.
	 */
	public boolean showGpidOnLoadingScreen() {
		return false;
	}

	public boolean allowPush(Context context) {
		return false;
	}
}
