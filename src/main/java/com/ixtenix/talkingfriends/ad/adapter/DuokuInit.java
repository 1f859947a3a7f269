/*
 * Holds process-wide Duoku SDK state. initDuoku starts SDK init unless it is already started or
 * has succeeded. getDirection reads the screen orientation from manifest meta-data once and caches
 * it for later calls.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.duoku.alone.ssp.DuoKuAdSDK;
import com.duoku.alone.ssp.listener.InitListener;
import com.ixtenix.funnetworks.util.Log;

public class DuokuInit {
    private static String TAG = "LIBADS_" + DuokuInit.class.getName();
    public static boolean isInited = false;
    /**
     * Sentinel meaning the orientation has not been read yet; getDirection replaces it on the
     * first call.
     */
    public static int screenDirection = -121121;

    public static void initDuoku(final Activity activity) {

        if (isInited) {
            Log.i(TAG, "Duoku Init start inited Duoku SDK");
            return;
        }
        // Set before the asynchronous callback, so calls made while init is pending return early.
        // A nonzero result code resets it to false, and the next call retries.
        isInited = true;
        DuoKuAdSDK.getInstance().init(activity, new InitListener() {
            @Override
            public void onBack(int code, String msg) {
                if (code == 0) {
                    isInited = true;
                    Log.e(TAG, "Duoku AD SDK init success");
                } else {
                    isInited = false;
                    Log.e(TAG, "Duoku AD SDK init failed code: " + code + " desc: " + msg);
                }
            }
        });
    }

    public static int getDirection(final Activity activity) {
        if(screenDirection != -121121){
            return screenDirection;
        }else {
            // Defaults to 1 before reading, so missing meta-data, an unknown value or a failed
            // lookup leaves 1. That value is cached either way.
            screenDirection = 1;
        }

        try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            String direction = applicationInfo.metaData == null ? null : applicationInfo.metaData.getString("dksdk_direction");
            Log.e(TAG, "设置屏幕方向为" + direction);
            // "landscape" maps to 2 and "portrait" to 1. The match is exact and case-sensitive.
            if ("landscape".equals(direction)) {
                screenDirection = 2;
            } else if ("portrait".equals(direction)) {
                screenDirection = 1;
            } else {
                Log.e(TAG, direction + "不是landscape或portrait, 游戏将被置为竖屏, 请检查清单文件元数据dksdk_direction的value");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return screenDirection;
    }
}
