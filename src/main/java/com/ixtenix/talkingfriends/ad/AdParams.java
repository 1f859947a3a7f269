package com.ixtenix.talkingfriends.ad;

public interface AdParams {

    /**
     * The own (offline) banner: its background drawables.
     */
    class O7Offline {
        /**
         * Public, static and not final: null until app code sets it.
         */
        public static int[] bgndRes;
    }
}
