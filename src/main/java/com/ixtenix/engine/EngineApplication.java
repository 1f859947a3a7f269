/*
 * Starts the networks library when the app starts and holds the live main activity, which
 * EngineHelper sets and clears.
 */
package com.ixtenix.engine;

import android.app.Application;

import com.ixtenix.funnetworks.FunNetworks;

public class EngineApplication extends Application {

	public static EngineHelper nativeActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		FunNetworks.init(this);
	}
}
