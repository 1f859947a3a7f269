package com.ixtenix.talkingfriends;

import com.ixtenix.talkingfriends.ad.AdInterfaces;

/**
 * The legacy W3i offer wall session. This build has no W3i offers: the session never opens.
 */
public class W3iSessionManager {

    /**
     * Keeps no reference to the callback; every method does nothing.
     */
    public W3iSessionManager(AdInterfaces.AdManagerCallback adManagerCallback) {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
