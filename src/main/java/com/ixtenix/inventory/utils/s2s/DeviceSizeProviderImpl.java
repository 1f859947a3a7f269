/*
 * Answers the screen-size interface by fetching the default display's metrics from the window
 * manager on every call, with nothing cached, so each result reflects the display at that moment.
 * The DP getters divide the pixel count by the density and cast to int, which truncates toward
 * zero.
 */
package com.ixtenix.inventory.utils.s2s;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceSizeProviderImpl implements DeviceSizeProvider {

    /**
     * Must be able to return WINDOW_SERVICE; since the field is public and not final, reassigning
     * it changes which context later calls query.
     */
    public Context context;

    public DeviceSizeProviderImpl(Context context) {
        this.context = context;
    }

    @Override
    public float getDPI() {
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Density is pixels per DP, the divisor the two DP getters use.
        return metrics.density;
    }

    @Override
    public int getScreenWidth() {
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    @Override
    public int getScreenWidthLP() {
        // Example: 1080 px at density 2.625 gives 411.43, truncated to 411.
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Convert into DP and return
        return (int) (metrics.widthPixels / metrics.density);
    }

    @Override
    public int getScreenHeight() {
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }

    @Override
    public int getScreenHeightLP() {
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Convert into DP and return
        return  (int) (metrics.heightPixels / metrics.density);
    }
}
