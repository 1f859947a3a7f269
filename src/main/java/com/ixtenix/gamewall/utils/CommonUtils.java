/*
 * Static helpers that keep no state of their own. Each preference accessor opens the private
 * "gamewall" shared preferences, reads with a fixed default, and writes with apply, so the disk
 * write happens in the background. The other helpers check connectivity and installed packages,
 * start apps and links, scale sizes to the screen width, and read JSON arrays.
 */
package com.ixtenix.gamewall.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ixtenix.gamewall.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wall's preferences (file "gamewall"), device checks, app and URL launching and sizes.
 */
public class CommonUtils {

    private static final String PREFS = "gamewall";
    private static final String KEY_FRESH_LOAD = "freshLoad";
    private static final String KEY_SESSION_COUNTER = "sessionCounter";
    private static final String KEY_SCROLL_OFFSET = "listScrollOffset";
    private static final String KEY_NATIVE_AD_ALLOWED = "nativeAdAllowed";
    /**
     * The width in dp that sizes passed to calculateScaledSize were laid out for.
     */
    private static final float DESIGN_WIDTH_DP = 360f;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isFreshLoad(Context context) {
        // True until setFreshLoad stores false, so a first launch counts as fresh.
        return prefs(context).getBoolean(KEY_FRESH_LOAD, true);
    }

    public static void setFreshLoad(Context context, boolean freshLoad) {
        setBooleanPreference(context, KEY_FRESH_LOAD, freshLoad);
    }

    public static int getGameWallSessionCounter(Context context) {
        // Reads 0 before any counter has been stored.
        return prefs(context).getInt(KEY_SESSION_COUNTER, 0);
    }

    public static void setGameWallSessionCounter(Context context, int counter) {
        prefs(context).edit().putInt(KEY_SESSION_COUNTER, counter).apply();
    }

    public static int getListScrollOffset(Context context) {
        // Reads 0 when nothing has been saved, so the wall starts at the top.
        return prefs(context).getInt(KEY_SCROLL_OFFSET, 0);
    }

    public static void setListScrollOffset(Context context, int offset) {
        prefs(context).edit().putInt(KEY_SCROLL_OFFSET, offset).apply();
    }

    public static void resetListScrollOffset(Context context) {
        setListScrollOffset(context, 0);
    }

    public static boolean isNativeAdAllowed(Context context) {
        // Native ads are allowed unless false has been stored.
        return prefs(context).getBoolean(KEY_NATIVE_AD_ALLOWED, true);
    }

    public static void setNativeAdAllowed(Context context, boolean allowed) {
        setBooleanPreference(context, KEY_NATIVE_AD_ALLOWED, allowed);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getStringPreference(Context context, String key) {
        // Returns null when the key was never set; the long getter below returns 0 instead.
        return prefs(context).getString(key, null);
    }

    public static void setStringPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static long getLongPreference(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void setLongPreference(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline, and so does a
        // network that exists but is not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // Null or empty names are never treated as installed, and the package manager is not asked
        // about them.
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which is the
            // "not installed" answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the app's launcher activity.
     */
    public static void openApp(Activity activity, String packageName, String extra) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package with no launcher activity throws the same exception type that startActivity
        // throws, so callers catch one type for both cases.
        if (intent == null) {
            throw new ActivityNotFoundException("No launcher activity in " + packageName);
        }
        activity.startActivity(intent);
    }

    public static void openUrl(Activity activity, String url) {
        // startActivity throws ActivityNotFoundException when no app can view the URL, and callers
        // catch it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Scales a size laid out for a screen 360 dp wide to this screen's width.
     */
    public static int calculateScaledSize(Context context, float size) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // widthPixels / density is the width in dp. For example, size 168 on a 1080 px screen at
        // density 2.625 gives 168 × 411.4 / 360 = 192.
        return (int) (size * (metrics.widthPixels / metrics.density) / DESIGN_WIDTH_DP);
    }

    public static int calculateHeaderCloseSize(Context context) {
        // 70% of the header height, scaled the same way.
        return calculateScaledSize(context, context.getResources().getDimension(R.dimen.gw_header_height) * 0.7f);
    }

    /**
     * "itemSize" is half the screen width: an icon of the two-column list.
     */
    public static Map<String, Integer> calculateItemSize(Context context) {
        Map<String, Integer> sizes = new HashMap<>();
        // The integer half of the width in pixels, e.g. 540 on a 1080 px screen.
        sizes.put("itemSize", context.getResources().getDisplayMetrics().widthPixels / 2);
        return sizes;
    }

    public static Typeface getFont(Context context, boolean header) {
        return header ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    public static int getDrawableFromActivityResource(String name, Activity activity) {
        // getIdentifier returns 0 when no drawable has that name.
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    public static boolean isAutoScaleTextType() {
        // Text auto-sizing is checked against Android O.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * The array under key; a single object there counts as an array of one. A missing key throws.
     */
    public static JSONArray getJSONArrayFromObject(JSONObject json, String key) throws JSONException {
        // optJSONArray is null when the key is missing or holds something other than an array.
        // getJSONObject then wraps a single object, and it throws JSONException when the key is
        // missing or holds neither an array nor an object.
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            array.put(json.getJSONObject(key));
        }
        return array;
    }

    /**
     * Apps listed without an icon URL have none: the tile shows the placeholder icon.
     */
    public static String getIconUrl(String appId) {
        return null;
    }
}
