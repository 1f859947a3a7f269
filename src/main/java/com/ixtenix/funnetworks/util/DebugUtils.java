/*
 * Gates developer-only behavior on the build type from AppConfig: release builds never clear app
 * data, and both devel checks return false for them. Other builds read a develMode preference from
 * the "prefs" file through a context held weakly, which init sets. Until init runs, or after that
 * context is collected, the preference counts as absent and getPreferences throws
 * NullPointerException.
 */
package com.ixtenix.funnetworks.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixtenix.funnetworks.AppConfig;

import java.lang.ref.WeakReference;

/**
 * Class for setting debug configurations.
 */
public class DebugUtils {

    private static final String TAG = DebugUtils.class.getName();
    private static final String CLEAR_APP_DATA = "pm clear ";
    /**
     * Weak so this static field does not keep a Context alive; it starts out empty.
     */
    private static WeakReference<Context> context = new WeakReference<>(null);

    public static void clearAppData(final Context context) {
        if (AppConfig.getO7BuildType() == AppConfig.RELEASE) {
            //clearing data is not allowed for this build type
            return;
        }

        Logger.info(TAG, "Trying to clear app data");
        try {
            // KitKat added clearApplicationUserData; older versions run the pm clear shell command
            // for this package instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.clearApplicationUserData();
            } else {
                final String packageName = context.getPackageName();
                Runtime.getRuntime().exec(CLEAR_APP_DATA + packageName);
            }
        } catch (final Exception e) {
            Logger.error(TAG, "Failed clearing app data", e);
        }
    }

    public static void init(final Context context) {
        DebugUtils.context = new WeakReference<>(context);
    }

    public static boolean isDevelConfigurationEnabled() {
        if(AppConfig.getO7BuildType() == AppConfig.RELEASE) {
            //switching configurations is not allowed for this build type
            return false;
        }

        final SharedPreferences prefs = context.get() != null ? context.get().getSharedPreferences(
                "prefs", Context.MODE_PRIVATE) : null;
        boolean isKeyPresent = prefs != null && prefs.contains("develMode");

        // A stored develMode value wins; without one, builds at or below DEVEL count as devel.
        // Example: a DEVEL build with develMode=false gives false, and the same build with no key
        // gives true.
        return AppConfig.getO7BuildType() <= AppConfig.DEVEL && !isKeyPresent || isKeyPresent && prefs.getBoolean("develMode", false);
    }

    public static boolean useDevelBeConfiguration() {
        if(AppConfig.getO7BuildType() == AppConfig.RELEASE) {
            //switching configurations is not allowed for this build type
            return false;
        }

        boolean develConfig = isDevelConfigurationEnabled();
        // Builds at or below DEVEL use the devel backend even when develMode is false; higher
        // non-release builds follow isDevelConfigurationEnabled.
        return AppConfig.getO7BuildType() <= AppConfig.DEVEL || develConfig;
    }

    public static SharedPreferences getPreferences() throws NullPointerException {
        return context.get().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
