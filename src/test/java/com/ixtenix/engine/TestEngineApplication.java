package com.ixtenix.engine;

import com.ixtenix.funnetworks.FunNetworks;

/**
 * Robolectric uses this in place of EngineApplication: until a test points the backend at its
 * stand-in, requests go to a closed loopback port, never to the hosts named in the code.
 */
public class TestEngineApplication extends EngineApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		// Set after super.onCreate() so any base URL the parent sets is replaced by the loopback
		// one.
		FunNetworks.setBaseUrl("http://127.0.0.1:1");
	}
}
