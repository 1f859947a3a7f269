package com.ixtenix.funnetworks.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class Glyphs {

    /**
     * The default stroke width is size/6 for bold and size/4 otherwise. For example, size 24 gives
     * a border of 4 or 6.
     */
    public static Bitmap getBitmap(final String text, final int size, final String color, final boolean bold, final boolean border) {
        return getBitmap(text, size, size / (bold ? 6f : 4f), color, border);
    }

    /**
     * Draws a stroked outline and then a filled copy over it. With border false, the outline takes
     * the given color and the fill is white; with border true, the two are swapped.
     */
    public static Bitmap getBitmap(final String text, final float size, final float borderSize, final String color, final boolean border) {

        Paint paint = new Paint();

        if (!border) {
            paint.setColor(Color.parseColor(color));
        } else {
            paint.setARGB(255, 255, 255, 255);
        }
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSize);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        Paint paint2 = new Paint();

        if (!border) {
            paint2.setARGB(255, 255, 255, 255);
        } else {
            paint2.setColor(Color.parseColor(color));
        }

        paint2.setTextSize(size);
        paint2.setTypeface(Typeface.DEFAULT_BOLD);
        paint2.setAntiAlias(true);

        // Padding by borderSize on every side keeps the stroke inside the bitmap. The width is
        // measured with the fill paint, because the stroke paint's measurement ignores the stroke.
        final int baseline = Math.round(- paint.ascent() + borderSize); // ascent() is negative
        final int descent = Math.round(paint.descent() + borderSize);
        int width = Math.round(paint2.measureText(text) + borderSize * 2);
        int height = descent + baseline;
        // Empty text could give a zero dimension, which createBitmap rejects, so the bitmap falls
        // back to 1x1.
        if (width == 0 || height == 0) {
            height = 1;
            width = 1;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, borderSize, baseline, paint);
        canvas.drawText(text, borderSize, baseline, paint2);
        return bitmap;
    }
}
