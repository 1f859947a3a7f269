/*
 * Base ad manager whose constructor only sets the FunNetworks ads build flavor to "core". The
 * callback and view ids are not kept here, and setAgeGateUserGender does nothing.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.funnetworks.FunNetworks;

abstract class CommonAdManager {

    CommonAdManager(AdInterfaces.AdManagerCallback adManagerCallback, int activeAdViewId, int inactiveAdViewId) {
        FunNetworks.setAdsBuildFlavor("core");
    }

    public static void setAgeGateUserGender(Activity activity, int gender) {}

}
