/*
 * Holds an advertising ID, the isLAT flag and a canUse flag (true by default) and prints them
 * through toString; refreshO7AdsInfo only logs and changes nothing.
 */
package com.ixtenix.inventory.utils;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.funnetworks.util.Logger;

public class O7AdInfo {

    public static final String TAG = Logger.createTag(O7AdInfo.class);

    public String ID;
    public boolean isLAT;
    public boolean canUse = true;

    private Handler handler;
    /**
     * Static, so setStatusUpdatedCallback on any instance replaces the callback shared by every
     * instance; the last call wins.
     */
    private static O7AdInfoUpdatedCallback mCallback;

    public O7AdInfo(Handler handler) {
        this.handler = handler;
    }

    @Override
    public String toString() {
        return "ID = " + ID + ", isLat = " + isLAT + ", canUse = " + canUse;
    }

    public void setStatusUpdatedCallback(O7AdInfoUpdatedCallback callback) {
        mCallback = callback;
    }

    public synchronized void refreshO7AdsInfo(final Context context) {
        Logger.debug(TAG, "refreshO7AdsInfo(), doing nothing here in core");
    }
}
