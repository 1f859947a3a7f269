/*
 * Ad manager for this game that installs its single offline banner drawable into the shared
 * offline ad parameters when constructed and does nothing in app id setup.
 */
package com.ixtenix.herodash.ads;

import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.ads.EngineAdManager;
import com.ixtenix.herodash.R;
import com.ixtenix.talkingfriends.ad.AdParams;

public class HeroDashAdManager extends EngineAdManager {

    public HeroDashAdManager(EngineHelper engineHelper) {
        super(engineHelper);
        // The static array is already set here, because static fields are initialised when the
        // class loads, before any constructor runs.
        AdParams.O7Offline.bgndRes = bgndRes;
    }

    public static int bgndRes[] =
            {R.drawable.tthd_offline_banner};


    @Override
    protected void onAppIdsSetup() {

    }
}
