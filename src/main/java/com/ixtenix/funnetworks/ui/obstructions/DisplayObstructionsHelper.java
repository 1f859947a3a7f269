/*
 * Works out which screen obstructions (display cutouts) apply to the current activity and keeps
 * the result, plus a JSON form of it, in static fields guarded by a read-write lock.
 * enableDisplayObstructionsSupport prepares the window and belongs before content is set. The init
 * methods run after the window is attached, when root insets exist, or when remote config changes.
 * Resolution tries remote config with override, the Android cutout API, a manufacturer API, plain
 * remote config, built-in device defaults, then an empty list. Portrait-based sources are
 * transposed to the requested orientation, and the safe-area getters read the cached result.
 */
package com.ixtenix.funnetworks.ui.obstructions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsInfo.Orientation;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.ScreenUtils;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsInfo.Orientation.LANDSCAPE_LEFT;
import static com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsInfo.Orientation.LANDSCAPE_RIGHT;
import static com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsInfo.Orientation.PORTRAIT;
import static com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsInfo.Orientation.PORTRAIT_UPSIDE_DOWN;

public abstract class DisplayObstructionsHelper {

    /**
     * Key of the cached remote config JSON in the "prefs" preferences file, read when the window
     * is attached.
     */
    public static final String PREFS_DISPLAY_OBSTRUCTIONS_INFO_CONFIG_JSON = "displayObstructionsInfoConfigJson";

    /**
     * Matched case-insensitively in mustIgnoreAndroidInfo, but exactly, as part of a map key, for
     * device defaults.
     */
    private static final String MANUFACTURER_ONE_PLUS = "OnePlus";
    private static final String MODEL_ONE_PLUS_6 = "ONEPLUS A6003";
    private static final String MODEL_ONE_PLUS_6T = "ONEPLUS A6013";

    /**
     * Value of R.integer.displayObstructionsSupportCutoutMode that switches off both enabling and
     * initialization.
     */
    private static final int SUPPORT_DISABLED_CUTOUT_MODE = 2;

    /**
     * Keyed by "manufacturer|model", and every entry is in PORTRAIT coordinates, so lookups go
     * through the portrait transposition.
     */
    private static final Map<String, DisplayObstructionsInfo> DEVICE_DEFAULT_INFOS;

    static {
        DEVICE_DEFAULT_INFOS = new HashMap<>();
        // Each entry here passes a single rect, so it becomes one opaque obstruction.
        addDeviceDefaultInfo(MANUFACTURER_ONE_PLUS, MODEL_ONE_PLUS_6, new Rect(362, 0, 718, 80));
        addDeviceDefaultInfo(MANUFACTURER_ONE_PLUS, MODEL_ONE_PLUS_6T, new Rect(0, 0, 0, 80));
    }

    private static final String TAG = DisplayObstructionsHelper.class.getSimpleName();

    /**
     * Both fields below are written together under the write lock, and each getter takes the read
     * lock for its own field only.
     */
    private static ReadWriteLock infoLock = new ReentrantReadWriteLock();
    private static DisplayObstructionsInfo obstructionsInfo;
    private static String obstructionsInfoJson;

    /**
     * Calls requestWindowFeature, which Android accepts only before the activity's content view is
     * set.
     */
    public static void enableDisplayObstructionsSupport(Activity activity) {

        if (isDisplayObstructionsSupportDisabled(activity)) {
            Logger.info(TAG, "Not enabling display obstructions support, support was disabled in configuration");
            return;
        }

        if (isAndroid9OrAbove()) {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            // SHORT_EDGES lets the layout extend into cutout areas on the short screen edges; the
            // field exists only from API 28, hence the version check.
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(attrs);

            enableFullScreenMode(activity);
            Logger.info(TAG, "Display obstructions support enabled");
        } else {
            Logger.info(TAG, "Will not enable display obstructions support since API level is lower than P");
        }
    }

    /**
     * A missing preference yields null, which resolution treats as having no remote config.
     */
    public static void initDisplayObstructionsOnAttachedToWindow(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String displayObstructionsInfoConfigJson = prefs.getString(PREFS_DISPLAY_OBSTRUCTIONS_INFO_CONFIG_JSON, null);
        initDisplayObstructions(activity, displayObstructionsInfoConfigJson);
    }

    public static void initDisplayObstructionsOnRemoteConfigChange(Activity activity, String displayObstructionsInfoConfigJson) {
        initDisplayObstructions(activity, displayObstructionsInfoConfigJson);
    }

    /**
     * Null until an init call has run, and it stays null if support is disabled.
     */
    public static DisplayObstructionsInfo getDisplayObstructionsInfo() {
        infoLock.readLock().lock();
        try {
            return obstructionsInfo;
        } finally {
            infoLock.readLock().unlock();
        }
    }

    public static String getDisplayObstructionsInfoJson() {
        infoLock.readLock().lock();
        try {
            return obstructionsInfoJson;
        } finally {
            infoLock.readLock().unlock();
        }
    }

    /**
     * Duplicate manufacturer and model pairs replace the earlier entry, and every rect is stored
     * as opaque.
     */
    private static void addDeviceDefaultInfo(String manufacturer, String model, Rect... obstructionRects) {
        if (obstructionRects == null || obstructionRects.length == 0) {
            throw new IllegalArgumentException("obstructionRects is null or empty");
        }

        List<DisplayObstruction> displayObstructions;
        if (obstructionRects.length == 1) {
            displayObstructions = Collections.singletonList(new DisplayObstruction(obstructionRects[0], false));
        } else {
            displayObstructions = getObstructions(Arrays.asList(obstructionRects));
        }

        String manufacturerAndModelKey = getDeviceManufacturerAndModelKey(manufacturer, model);
        DisplayObstructionsInfo displayObstructionsInfo = new DisplayObstructionsInfo(PORTRAIT, displayObstructions);
        DEVICE_DEFAULT_INFOS.put(manufacturerAndModelKey, displayObstructionsInfo);
    }

    /**
     * Yields null for devices without an entry, because the transposition passes null through.
     */
    private static DisplayObstructionsInfo getDefaultDisplayObstructionsInfo(String manufacturer, String model, Orientation orientation, Point screenSize) {
        String manufacturerAndModelKey = getDeviceManufacturerAndModelKey(manufacturer, model);
        DisplayObstructionsInfo displayObstructionsInfo = DEVICE_DEFAULT_INFOS.get(manufacturerAndModelKey);
        return transposeFromPortraitObstructionInfo(displayObstructionsInfo, orientation, screenSize);
    }

    private static String getDeviceManufacturerAndModelKey(String manufacturer, String model) {
        return manufacturer + "|" + model;
    }

    /**
     * ORs the flags into the current visibility so existing flags are kept, hiding the status and
     * navigation bars.
     */
    private static void enableFullScreenMode(Activity activity) {

        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * Parsing, resolving and serializing all happen under one write lock, so readers never see the
     * info from one run beside JSON from another. If support is disabled, earlier values stay in
     * place.
     */
    private static void initDisplayObstructions(Activity activity, String displayObstructionsInfoConfigJson) {
        if (isDisplayObstructionsSupportDisabled(activity)) {
            Logger.info(TAG, "Not initializing display obstructions info, support was disabled in configuration");
            return;
        }

        infoLock.writeLock().lock();
        try {
            DisplayObstructionsInfoRemoteConfig remoteConfigInfo = deserializeDisplayObstructionsRemoteConfig(displayObstructionsInfoConfigJson);
            obstructionsInfo = resolveDisplayObstructionsInfo(activity, remoteConfigInfo, Build.MANUFACTURER, Build.MODEL);
            obstructionsInfoJson = toJson(obstructionsInfo);
        } finally {
            infoLock.writeLock().unlock();
        }
    }

    private static boolean isDisplayObstructionsSupportDisabled(Activity activity) {
        return activity.getResources().getInteger(R.integer.displayObstructionsSupportCutoutMode) == SUPPORT_DISABLED_CUTOUT_MODE;
    }

    /**
     * Null input, or a parse failure reported as IOException, gives null, so bad remote JSON falls
     * back to the other sources.
     */
    private static DisplayObstructionsInfoRemoteConfig deserializeDisplayObstructionsRemoteConfig(String displayObstructionsInfoConfigJson) {
        if (displayObstructionsInfoConfigJson == null) {
            return null;
        }

        try {
            return Util.JSONStringToObj(displayObstructionsInfoConfigJson, DisplayObstructionsInfoRemoteConfig.class);
        } catch (IOException e) {
            Logger.error(TAG, "Failed parsing DisplayObstructionsInfoConfig from remote config, assuming null: %s", displayObstructionsInfoConfigJson, e);
            return null;
        }
    }

    /**
     * The remote result is computed first but returned early only with the override flag.
     * Otherwise it waits as the fourth fallback, and every path returns a non-null result.
     */
    private static DisplayObstructionsInfo resolveDisplayObstructionsInfo(Activity activity, DisplayObstructionsInfoRemoteConfig remoteConfigInfo, String manufacturer, String model) {
        Orientation orientation = parseScreenOrientation(activity.getRequestedOrientation());
        Point screenSize = getPortraitScreenSize(activity);

        // First try with remote config info
        DisplayObstructionsInfo androidDisplayObstructionsInfo = null;
        DisplayObstructionsInfo remoteConfigDisplayObstructionsInfo = getDisplayObstructionsInfoFromRemoteConfig(remoteConfigInfo, orientation, screenSize);
        // A non-null transposed result implies remoteConfigInfo is non-null, so isOverrideApi is
        // never called on null here.
        if (remoteConfigDisplayObstructionsInfo != null && remoteConfigInfo.isOverrideApi()) {
            return remoteConfigDisplayObstructionsInfo;
        }

        // Then try with obstructions that Android can create
        androidDisplayObstructionsInfo = getDisplayObstructionsInfoFromAndroidApi(activity, orientation);
        // If Android yields a result
        // and we are not getting obstruction info from manufacturer API on Android 9+
        // then go with this result
        // Otherwise we need to try with other options
        if (androidDisplayObstructionsInfo != null && !mustIgnoreAndroidInfo(manufacturer, model)) {
            return androidDisplayObstructionsInfo;
        }

        // Then try with obstructions that manufacturer API can get
        DisplayObstructionsInfo manufacturerDisplayObstructionsInfo = getDisplayObstructionsInfoFromManufacturerApi(activity, manufacturer, model, orientation);
        if (manufacturerDisplayObstructionsInfo != null) {
            return manufacturerDisplayObstructionsInfo;
        }

        // Then try with remote config derived obstructions
        if (remoteConfigDisplayObstructionsInfo != null) {
            return remoteConfigDisplayObstructionsInfo;
        }

        // Then try with defaults for this device
        DisplayObstructionsInfo defaultsDisplayObstructionsInfo = getDefaultDisplayObstructionsInfo(manufacturer, model, orientation, screenSize);
        if (defaultsDisplayObstructionsInfo != null) {
            return defaultsDisplayObstructionsInfo;
        }

        // So there are no obstructions to this screen, return empty info
        return new DisplayObstructionsInfo(orientation, Collections.<DisplayObstruction>emptyList());
    }

    /**
     * Swaps so x is the short side whatever the current rotation: a 2280x1080 size becomes (1080,
     * 2280), which the transposition formulas expect.
     */
    private static Point getPortraitScreenSize(Activity activity) {
        Point screenSize = ScreenUtils.getFullDisplaySize(activity.getWindowManager().getDefaultDisplay());
        if (screenSize.x > screenSize.y) {
            return new Point(screenSize.y, screenSize.x);
        }
        return screenSize;
    }

    private static boolean mustIgnoreAndroidInfo(String manufacturer, String model) {
        return isAndroid9OrAbove() && manufacturer.equalsIgnoreCase(MANUFACTURER_ONE_PLUS);
    }

    private static boolean isAndroid9OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    private static DisplayObstructionsInfo getDisplayObstructionsInfoFromRemoteConfig(DisplayObstructionsInfoRemoteConfig remoteConfigInfo,
                                                                                     Orientation orientation, Point screenSize) {
        if (remoteConfigInfo == null) {
            return null;
        }

        return transposeFromPortraitObstructionInfo(remoteConfigInfo, orientation, screenSize);
    }

    /**
     * Returns null below Android 9, before the view is attached (no root insets), with no cutout,
     * or with an empty rect list; otherwise every rect becomes an opaque obstruction.
     */
    private static DisplayObstructionsInfo getDisplayObstructionsInfoFromAndroidApi(Activity activity, Orientation screenOrientation) {
        if (isAndroid9OrAbove()) {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets == null) {
                Logger.warning(TAG, "View hasn't been attached to window, can not parse display cutouts");
                return null;
            }

            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout == null) {
                Logger.debug(TAG, "This device does not have display cutouts");
                return null;
            }

            List<Rect> boundingRects = displayCutout.getBoundingRects();
            if (boundingRects.isEmpty()) {
                Logger.debug(TAG, "This device reports empty list of display cutout bounding rectangles");
                return null;
            }

            List<DisplayObstruction> displayObstructions = getObstructions(boundingRects);
            return new DisplayObstructionsInfo(screenOrientation, displayObstructions);
        } else {
            Logger.debug(TAG, "Will not parse display cutouts, Android OS lower than 9.0");
            return null;
        }
    }

    private static DisplayObstructionsInfo getDisplayObstructionsInfoFromManufacturerApi(Activity activity, String manufacturer, String model, Orientation screenOrientation) {
        return ManufacturerDisplayObstructionsUtils.getManufacturerDisplayObstructions(activity, screenOrientation, manufacturer, model);
    }

    /**
     * Only PORTRAIT sources are accepted; others are logged and dropped as null. A PORTRAIT
     * destination returns the same object unchanged.
     */
    private static DisplayObstructionsInfo transposeFromPortraitObstructionInfo(DisplayObstructionsInfo portraitObstructionsInfo,
                                                                               Orientation dstScreenOrientation, Point screenSize) {
        if (portraitObstructionsInfo == null) {
            return null;
        }

        if (portraitObstructionsInfo.getOrientation() != PORTRAIT) {
            Logger.error(TAG, "Unsupported source orientation, ignoring display obstructions info: %s", portraitObstructionsInfo);
            return null;
        }

        if (portraitObstructionsInfo.getOrientation() == dstScreenOrientation) {
             return portraitObstructionsInfo;
        } else {
            List<DisplayObstruction> transposedObstructions = transposeFromPortraitObstructions(portraitObstructionsInfo.getObstructions(), dstScreenOrientation, screenSize);
            return new DisplayObstructionsInfo(dstScreenOrientation, transposedObstructions);
        }
    }

    /**
     * Builds a new list in the same order, one transposed obstruction per input.
     */
    private static List<DisplayObstruction> transposeFromPortraitObstructions(List<DisplayObstruction> portraitObstructions,
                                                                             Orientation screenOrientation, Point screenSize) {
        List<DisplayObstruction> transposedObstructions = new ArrayList<>();
        for (DisplayObstruction obstruction : portraitObstructions) {
            transposedObstructions.add(transposeFromPortraitObstruction(obstruction, screenOrientation, screenSize));
        }
        return transposedObstructions;
    }

    /**
     * With a portrait size of 1080x2280 and a rect of (300,0,700,80), PORTRAIT_UPSIDE_DOWN gives
     * (380,2200,780,2280), LANDSCAPE_LEFT gives (0,380,80,780) and LANDSCAPE_RIGHT gives
     * (2200,300,2280,700). The transparency flag carries over.
     */
    private static DisplayObstruction transposeFromPortraitObstruction(DisplayObstruction portraitObstruction,
            Orientation orientation, Point screenSize) {
        if (orientation == PORTRAIT) {
            return portraitObstruction;
        } else {
            Rect portraitRect = portraitObstruction.getRect();
            int left, top, right, bottom;
            switch (orientation) {
                case PORTRAIT_UPSIDE_DOWN:
                    left = screenSize.x - portraitRect.right;
                    top = screenSize.y - portraitRect.bottom;
                    right = screenSize.x - portraitRect.left;
                    bottom = screenSize.y - portraitRect.top;
                    break;
                case LANDSCAPE_LEFT:
                    left = portraitRect.top;
                    top = screenSize.x - portraitRect.right;
                    right = portraitRect.bottom;
                    bottom = screenSize.x - portraitRect.left;
                    break;
                case LANDSCAPE_RIGHT:
                    left = screenSize.y - portraitRect.bottom;
                    top = portraitRect.left;
                    right = screenSize.y - portraitRect.top;
                    bottom = portraitRect.right;
                    break;
                default:
                    // PORTRAIT returns earlier, so only an orientation outside these four reaches
                    // this.
                    throw new IllegalArgumentException("Unsupported orientation: " + orientation);
            }

            Rect landscapeRect = new Rect(left, top, right, bottom);
            return new DisplayObstruction(landscapeRect, portraitObstruction.isTransparent());
        }
    }

    @NonNull
    private static List<DisplayObstruction> getObstructions(List<Rect> boundingRects) {
        List<DisplayObstruction> obstructions = new ArrayList<>();
        for (Rect r : boundingRects) {
            obstructions.add(new DisplayObstruction(r, false));
        }
        return obstructions;
    }

    /**
     * Emits an orientation code and an obstructions array of x, y, width and height (right minus
     * left, bottom minus top) plus transparent. On JSONException it logs and returns whatever was
     * built so far.
     */
    private static String toJson(DisplayObstructionsInfo displayObstructionsInfo) {
        JSONObject json = new JSONObject();

        try {
            json.put("orientation", displayObstructionsInfo.getOrientation().getCode());

            JSONArray obstructionsArray = new JSONArray();
            // The array is attached before it is filled; the object holds that same array, so the
            // entries added below still show up in the output.
            json.put("obstructions", obstructionsArray);

            for (DisplayObstruction obstruction : displayObstructionsInfo.getObstructions()) {
                JSONObject rectJson = new JSONObject();
                rectJson.put("x", obstruction.getRect().left);
                rectJson.put("y", obstruction.getRect().top);
                rectJson.put("width", obstruction.getRect().width());
                rectJson.put("height", obstruction.getRect().height());
                rectJson.put("transparent", obstruction.isTransparent());
                obstructionsArray.put(rectJson);
            }

        } catch (JSONException e) {
            Logger.error(TAG, "Failed creating display obstructions info JSON", e);
        }

        return json.toString();
    }

    /**
     * Reads the requested orientation, not the current rotation. Sensor landscape counts as
     * LANDSCAPE_LEFT, while full sensor and any unlisted value fall back to PORTRAIT.
     */
    private static Orientation parseScreenOrientation(int screenOrientation) {
        switch (screenOrientation) {
            case SCREEN_ORIENTATION_LANDSCAPE:
            case SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                return LANDSCAPE_LEFT;
            case SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                return LANDSCAPE_RIGHT;
            case SCREEN_ORIENTATION_PORTRAIT:
                return PORTRAIT;
            case SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                return PORTRAIT_UPSIDE_DOWN;
            case SCREEN_ORIENTATION_FULL_SENSOR:
            default:
                return PORTRAIT;
        }
    }

    /**
     * Gives the bottom of the first obstruction touching the top edge, and only in PORTRAIT. A
     * rect (300,0,700,80) yields 80; other orientations or no cached info yield 0.
     */
    public static int getSafeAreaTop() {
        int safeAreaTop = 0;
        DisplayObstructionsInfo displayObstructionsInfo = getDisplayObstructionsInfo();
        if (displayObstructionsInfo != null) {
            for (DisplayObstruction obstruction : displayObstructionsInfo.getObstructions()) {
                Rect rect = obstruction.getRect();

                // this is the only case where the notch is at the screen border
                if (rect.top == 0 && displayObstructionsInfo.getOrientation() == PORTRAIT) {
                    safeAreaTop = rect.bottom;
                    break;
                }
            }
        }

        return safeAreaTop;
    }

    /**
     * Gives the right edge of the first obstruction touching the left edge, and only in
     * LANDSCAPE_LEFT. The transposed rect (0,380,80,780) yields 80; otherwise the result is 0.
     */
    public static int getSafeAreaLeft() {
        int safeAreaLeft = 0;
        DisplayObstructionsInfo displayObstructionsInfo = getDisplayObstructionsInfo();
        if (displayObstructionsInfo != null) {
            for (DisplayObstruction obstruction : displayObstructionsInfo.getObstructions()) {
                Rect rect = obstruction.getRect();

                // this is the only case where the notch is at the screen border
                if (rect.left == 0 && displayObstructionsInfo.getOrientation() == LANDSCAPE_LEFT) {
                    safeAreaLeft = rect.right;
                    break;
                }
            }
        }

        return safeAreaLeft;
    }
}
