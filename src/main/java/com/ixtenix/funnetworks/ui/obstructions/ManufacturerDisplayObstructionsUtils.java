/*
 * Resolves a screen notch for the current orientation as a rectangle, using vendor-specific hooks
 * chosen by the exact manufacturer name. getManufacturerDisplayObstructions first calls
 * isDeviceSupported, which sends the name to a per-vendor check, and only on success calls the
 * matching getter. Most getters get a notch height and width from reflection, framework resources,
 * fixed constants or a device-name table, then pass them to calculateCoordinate, which centres the
 * notch on the screen edge that the orientation selects. getOppoDisplayObstruction instead reads a
 * whole rectangle from a system property, and getOnePlusDisplayObstruction returns fixed
 * rectangles. Most failures are logged and become null or false.
 */
package com.ixtenix.funnetworks.ui.obstructions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.ScreenUtils;
import com.ixtenix.funnetworks.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only static members and no shared state, so callers can use the class without creating an
 * instance.
 */
public class ManufacturerDisplayObstructionsUtils {
    private static final String TAG = ManufacturerDisplayObstructionsUtils.class.getSimpleName();

    /**
     * Compared through String switches, which use equals, so a manufacturer name must match one of
     * these exactly, including case; any other value is treated as unsupported.
     */
    private static final String XIAOMI = "Xiaomi";
    private static final String HONOR = "HONOR";
    private static final String HUAWEI = "HUAWEI";
    private static final String VIVO = "vivo";
    private static final String OPPO = "OPPO";
    private static final String SMARTISAN = "smartisan";

    /**
     * Passed to calculateCoordinate unconverted, so these act as pixel sizes.
     */
    private static final int SMARTISAN_NOTCH_HEIGHT = 82;
    private static final int SMARTISAN_NOTCH_WIDTH = 104;
    /**
     * Given in dp and turned into pixels with the activity's display metrics before use.
     */
    private static final int VIVO_NOTCH_HEIGHT = 27;
    private static final int VIVO_NOTCH_WIDTH = 100;


    /**
     * Returns null in three cases: the manufacturer is unsupported, the getter throws, or the
     * getter finds no notch. Otherwise it wraps the single obstruction in a one-element list for
     * the given orientation. Callers therefore need a null check and will not get an empty list
     * from this method.
     */
    public static DisplayObstructionsInfo getManufacturerDisplayObstructions(Activity activity, DisplayObstructionsInfo.Orientation orientation, String manufacturerName, String deviceName) {
        if (!isDeviceSupported(activity, manufacturerName)) {
            Logger.info(TAG, "Manufacturer not supported by this API: %s", manufacturerName);
            return null;
        } else {
            DisplayObstructionsInfo displayObstructionsInfo = null;

            DisplayObstruction displayObstruction = null;
            // getVivoDisplayObstruction, getXiaomiDisplayObstruction and
            // getSmartisanDisplayObstruction have no try of their own, so whatever they throw is
            // caught and logged here, and the method returns null.
            try {
                switch (manufacturerName) {
                    case HONOR:
                    case HUAWEI:
                        displayObstruction = getHuaweiDisplayObstruction(orientation, activity);
                        break;
                    case VIVO:
                        displayObstruction = getVivoDisplayObstruction(orientation, activity);
                        break;
                    case OPPO:
                        displayObstruction = getOppoDisplayObstruction();
                        break;
                    case XIAOMI:
                        displayObstruction = getXiaomiDisplayObstruction(orientation, activity, deviceName);
                        break;
                    case SMARTISAN:
                        displayObstruction = getSmartisanDisplayObstruction(orientation, activity);
                        break;
                }

            } catch (Exception e) {
                Logger.warning(TAG, "Failed resolving display obstructions using manufacturer API", e);
            }

            if (displayObstruction != null) {
                displayObstructionsInfo = new DisplayObstructionsInfo(orientation, Collections.singletonList(displayObstruction));
            }

            return displayObstructionsInfo;
        }
    }

    private static DisplayObstruction getHuaweiDisplayObstruction(DisplayObstructionsInfo.Orientation orientation, Activity activity) {
        DisplayObstruction displayObstruction = null;
        try {
            Class clazz = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method getNotchSize = clazz.getMethod("getNotchSize");
            // A static method ignores the receiver passed to invoke, so passing the class object
            // works. Index 1 of the returned array is used as the height and index 0 as the width.
            int[] sizeInfo = (int[]) getNotchSize.invoke(clazz);
            Rect obstruction = calculateCoordinate(orientation, sizeInfo[1], sizeInfo[0], activity);

            // calculateCoordinate gives null when either size is zero, and then this method
            // returns null as well.
            if (obstruction != null)
                displayObstruction = new DisplayObstruction(obstruction, false);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "Failed get classLoader for Huawei display obstruction", e);
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "Failed get Huawei display obstruction method", e);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "Failed invoke Huawei display obstruction method", e);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "Invoke Huawei display obstruction method exception", e);
        } catch (Exception e) {
            Logger.error(TAG, "Unexpected Exception while trying to get Huawei display obstruction", e);
        }
        return displayObstruction;
    }

    private static DisplayObstruction getVivoDisplayObstruction(DisplayObstructionsInfo.Orientation orientation, Activity activity) {
        // Both dp constants are converted with the same display metrics, so on a screen with a
        // density factor of 3, for example, 27 dp becomes 81 px and 100 dp becomes 300 px,
        // assuming a plain multiply.
        Rect obstruction = calculateCoordinate(orientation,
                Util.convertDpToPx(activity.getResources().getDisplayMetrics(), VIVO_NOTCH_HEIGHT),
                Util.convertDpToPx(activity.getResources().getDisplayMetrics(), VIVO_NOTCH_WIDTH), activity);

        return new DisplayObstruction(obstruction, false);
    }

    private static DisplayObstruction getOppoDisplayObstruction() {
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            // An instance is created only to serve as the receiver for the reflective get call.
            Object systemProperties = clazz.newInstance();
            String heteromorphism = (String) get.invoke(systemProperties, "ro.oppo.screen.heteromorphism");
            int[] coordinates = new int[4];
            // Splitting on commas and colons can produce empty pieces, for example from a leading
            // separator, and the loop skips them. An invented value "0,0:100,80" would give the
            // coordinates 0, 0, 100 and 80.
            String[] data = heteromorphism.split("[,:]");
            int count = 0;

            // A fifth number overruns the array and a non-numeric piece fails parseInt; both end
            // in the generic catch, so the method returns null. Fewer than four numbers leave the
            // missing coordinates at zero.
            for (String val : data) {
                if (!val.equalsIgnoreCase("")) {
                    coordinates[count] = Integer.parseInt(val);
                    count++;
                }
            }

            // The numbers are used in order as left, top, right and bottom. Unlike the other
            // getters, this one makes no change for orientation.
            Rect obstruction = new Rect(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
            return new DisplayObstruction(obstruction, false);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "Failed get classLoader for OPPO display obstruction", e);
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "Failed get Oppo display obstruction method", e);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "Failed invoke Oppo display obstruction method", e);
        } catch (InstantiationException e) {
            Logger.error(TAG, "Failed create instance for OPPO display obstruction method", e);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "Invoke Oppo display obstruction method exception", e);
        } catch (Exception e) {
            Logger.error(TAG, "Unexpected Exception while get Oppo display obstruction", e);
        }
        return null;
    }

    private static DisplayObstruction getXiaomiDisplayObstruction(DisplayObstructionsInfo.Orientation orientation, Activity activity, String deviceName) {
        // This height stays in use unless the resources supply one or the device-name table below
        // overrides it.
        int notchHeight = 89;
        int notchWidth = 0;
        // getIdentifier returns 0 when the framework has no such dimension, so both lookups must
        // be positive before the resource values are used.
        int resourceHeight = activity.getResources().getIdentifier("notch_height", "dimen", "android");
        int resourceWidth = activity.getResources().getIdentifier("notch_width", "dimen", "android");

        if (resourceHeight > 0 && resourceWidth > 0) {
            notchHeight = activity.getResources().getDimensionPixelSize(resourceHeight);
            notchWidth = activity.getResources().getDimensionPixelSize(resourceWidth);
        } else {
            // A device that is not listed keeps width 0, so calculateCoordinate returns null and
            // the method reports no notch.
            switch (deviceName) {
                case "Redmi 6 Pro":
                    notchWidth = 352;
                    break;
                case "Mi 8":
                case "MI 8 Explorer Edition":
                case "MI 8 UD":
                    notchWidth = 560;
                    break;
                case "MI8Lite":
                    notchHeight = 82;
                    notchWidth = 296;
                    break;
                case "POCO F1":
                    notchHeight = 86;
                    notchWidth = 588;
                    break;
                case "MI 8 SE":
                    notchHeight = 85;
                    notchWidth = 540;
                    break;
            }
        }

        Rect obstruction = calculateCoordinate(orientation, notchHeight, notchWidth, activity);

        if (obstruction != null)
            return new DisplayObstruction(obstruction, false);

        return null;
    }

    private static DisplayObstruction getSmartisanDisplayObstruction(DisplayObstructionsInfo.Orientation orientation, Activity activity) {
        // The constants go in as raw pixels, with no density conversion.
        Rect obstruction = calculateCoordinate(orientation, SMARTISAN_NOTCH_HEIGHT, SMARTISAN_NOTCH_WIDTH, activity);

        if (obstruction != null) return new DisplayObstruction(obstruction, false);
        return null;
    }

    /**
     * The rectangles are fixed and do not depend on the real screen size. In portrait the band
     * covers x from 362 to 718 (356 px) and y from 0 to 80. Upside down it uses the same x range
     * with y from 2200 to 2280. The landscape cases swap the axes. An orientation that matches no
     * case gives an empty list.
     */
    public static List<DisplayObstruction> getOnePlusDisplayObstruction(DisplayObstructionsInfo.Orientation orientation) {
        List<DisplayObstruction> displayObstructionsList = new ArrayList<>();

        // One Plus devices use a fixed camera overlay size
        switch (orientation) {
            case PORTRAIT:
                displayObstructionsList.add(new DisplayObstruction(new Rect(362, 0, 718, 80), false));
                break;
            case PORTRAIT_UPSIDE_DOWN:
                displayObstructionsList.add(new DisplayObstruction(new Rect(362, 2200, 718, 2280), false));
                break;
            case LANDSCAPE_LEFT:
                displayObstructionsList.add(new DisplayObstruction(new Rect(0, 362, 80, 718), false));
                break;
            case LANDSCAPE_RIGHT:
                displayObstructionsList.add(new DisplayObstruction(new Rect(2200, 362, 2280, 718), false));
                break;
        }

        return displayObstructionsList;
    }

    /**
     * Any unknown name returns false before any reflection runs. For Xiaomi, the property is read
     * without using the activity.
     */
    private static boolean isDeviceSupported(Activity activity, String manufacturerName) {
        switch (manufacturerName) {
            case XIAOMI:
                return isXiaomiDisplayObstructionEnabled();
            case HONOR:
            case HUAWEI:
                return isHuaweiDisplayObstructionEnabled(activity);
            case VIVO:
                return isVivoDisplayObstructionEnabled(activity);
            case OPPO:
                return isOppoDisplayObstructionEnabled(activity);
            case SMARTISAN:
                return isSmartisanDisplayObstructionEnabled(activity);
            default:
                return false;
        }
    }

    private static boolean isHuaweiDisplayObstructionEnabled(Activity activity) {
        boolean isEnabled = false;
        try {
            Class clazz = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method hasNotchInScreen = clazz.getMethod("hasNotchInScreen");
            // If any step fails, isEnabled keeps its initial false, so a missing vendor class
            // simply means unsupported.
            isEnabled = (boolean) hasNotchInScreen.invoke(clazz);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "Failed get classLoader for Huawei display obstruction", e);
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "Failed get Huawei display obstruction method", e);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "Failed invoke Huawei display obstruction method", e);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "Failed invoke Huawei display obstruction method", e);
        } catch (Exception e) {
            Logger.error(TAG, "Unexpected exception while check Huawei display obstruction enable status", e);
        }
        return isEnabled;
    }

    private static boolean isVivoDisplayObstructionEnabled(Activity activity) {
        boolean isEnabled = false;
        try {
            Class ftFeatureClass = activity.getApplicationContext().getClassLoader().loadClass("android.util.FtFeature");
            Method isFeatureSupportedMethod = ftFeatureClass.getMethod("isFeatureSupport", int.class);
            // The two integer flags are opaque feature ids passed as they are. The result is true
            // when either is supported, and because of the short-circuit the second call runs only
            // when the first returns false.
            isEnabled = (boolean) isFeatureSupportedMethod.invoke(ftFeatureClass, 0x00000008) || (boolean) isFeatureSupportedMethod.invoke(ftFeatureClass, 0x00000020);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "Failed get Vivo display obstruction class", e);
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "Failed get Vivo display obstruction method", e);
        } catch (Exception e) {
            Logger.error(TAG, "Unexpected exception while check vivo display obstruction enable status", e);
        }
        return isEnabled;
    }

    private static boolean isOppoDisplayObstructionEnabled(Activity activity) {
        PackageManager packageManager = activity.getApplicationContext().getPackageManager();
        // There is no exception handling here, unlike the other checks; this is a plain
        // system-feature query on the application's package manager.
        return packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    private static boolean isXiaomiDisplayObstructionEnabled() {
        boolean isEnabled = false;

        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            // getDeclaredMethod together with setAccessible reaches the method even if it is not
            // public. The receiver is null because the method is static.
            Method method = clazz.getDeclaredMethod("getInt", String.class, int.class);
            method.setAccessible(true);
            // The default of 0 covers a missing property. Only a value of exactly 1 counts as
            // enabled.
            isEnabled = (int) method.invoke(null, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            Logger.error(TAG, "Failed get Xiaomi display obstruction enable status", e);
        }

        return isEnabled;
    }

    private static boolean isSmartisanDisplayObstructionEnabled(Activity activity) {
        try {
            Class smtDisplayUtilsClass = activity.getApplicationContext().getClassLoader().loadClass("smartisanos.api.DisplayUtilsSmt");
            Method isFeatureSupport = smtDisplayUtilsClass.getMethod("isFeatureSupport", int.class);
            // Any failure falls through to the final return false.
            return (boolean) isFeatureSupport.invoke(smtDisplayUtilsClass, 1);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "Failed get smartisan display obstruction class", e);
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "Failed get smartisan display obstruction method", e);
        } catch (Exception e) {
            Logger.error(TAG, "Unknow exception happen while check smartisan display obstruction status", e);
        }
        return false;
    }

    /**
     * Centres a notch of the given size along the edge that faces the orientation. Height is
     * measured inward from that edge and width runs along it. Integer division means an odd
     * difference loses half a pixel on each side.
     */
    private static Rect calculateCoordinate(DisplayObstructionsInfo.Orientation orientation, int notchHeight, int notchWidth, Activity activity) {
        Rect rect = null;

        // A zero size means no notch is known, and callers take this null to mean no obstruction.
        if (notchHeight == 0 || notchWidth == 0) {
            return null;
        }

        // Uses the full display size, not the app window, so the coordinates are relative to the
        // whole screen.
        Point displaySize = ScreenUtils.getFullDisplaySize(activity.getWindowManager().getDefaultDisplay());

        switch (orientation) {
            // For example, with a 1080 px wide display and a 560×89 notch: left (1080-560)/2 =
            // 260, right (1080+560)/2 = 820, top 0, bottom 89.
            case PORTRAIT: {
                rect = new Rect(
                        (displaySize.x - notchWidth) / 2, 0,
                        (displaySize.x + notchWidth) / 2, notchHeight);
            }
            break;
            // The notch lies on the left edge, centred on y. With a display y of 1080 and the same
            // notch, it spans x from 0 to 89 and y from 260 to 820.
            case LANDSCAPE_LEFT: {
                rect = new Rect(0,
                        (displaySize.y - notchWidth) / 2, notchHeight,
                        (displaySize.y + notchWidth) / 2);
            }
            break;
            // The mirror of the left case, anchored at displaySize.x, so it spans x from
            // displaySize.x - notchHeight to displaySize.x.
            case LANDSCAPE_RIGHT: {
                rect = new Rect(displaySize.x - notchHeight,
                        (displaySize.y - notchWidth) / 2, displaySize.x,
                        (displaySize.y + notchWidth) / 2);
            }
            break;
            // The notch sits along the bottom edge, from displaySize.y - notchHeight to
            // displaySize.y, and is centred on x as in portrait.
            case PORTRAIT_UPSIDE_DOWN: {
                rect = new Rect((displaySize.x - notchWidth) / 2, displaySize.y - notchHeight,
                        (displaySize.x + notchWidth) / 2,
                        displaySize.y);
            }
            break;
            // Any other orientation value is handled exactly like portrait.
            default: {
                rect = new Rect((displaySize.x - notchWidth) / 2, 0,
                        (displaySize.x + notchWidth) / 2, notchHeight);
            }
            break;
        }

        return rect;
    }
}
