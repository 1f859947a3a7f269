package com.cybeto.sdk.common.assets;

import com.cybeto.sdk.common.util.Logger;

/**
 * Stand-in for the Bee7 SDK's asset loader. The end-screen creative lives on Bee7's servers, which
 * cannot be had: the blur task gets no bitmap.
 */
public class AssetsManager {

    private static final AssetsManager instance = new AssetsManager();

    public static AssetsManager getInstance() {
        return instance;
    }

    public void runBlurryEndScreenTask(AssetsManagerSetBitmapTask task, int width, int height, float scale, int radius) {
        Logger.debug("AssetsManager", "No creative for {0}", task.getUrl());
    }
}
