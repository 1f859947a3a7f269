package com.ixtenix.talkingfriends.ad.postitial;

import android.app.Activity;
import android.app.Application;

/**
 * The legacy postitial, the ad shown when the game quits. This build has no postitial provider:
 * none is ever retrieved, and the quit goes to the custom quit ad.
 */
public class O7Postitial {

    /**
     * When set, a quit without a custom quit ad sends the user to the home screen.
     */
    public static boolean beAndroidCompliant;

    /**
     * The callback is not kept, so none of its methods is called from here.
     */
    public static void setupCallback(PostitialCallback callback) {
    }

    /**
     * This and the lifecycle hooks below do nothing.
     */
    public static void init(Application application) {
    }

    public static void setup(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
