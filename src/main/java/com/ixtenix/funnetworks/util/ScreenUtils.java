package com.ixtenix.funnetworks.util;

import android.graphics.Point;
import android.view.Display;

public class ScreenUtils {

    /**
     * The whole display in pixels, including the areas of the system bars.
     */
    public static Point getFullDisplaySize(Display display) {
        // getRealSize writes into the point, so each call gets a fresh one.
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }
}
