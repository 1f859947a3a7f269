/*
 * Renders text into a tightly sized ARGB bitmap as an outlined glyph: a bold stroke with round
 * joins is drawn first, and the same text is filled on top at the same spot. With border false the
 * outline takes the given color and the fill is white; with border true the colors swap.
 */
package com.ixtenix.funnetworks.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class Glyphs {

    public static Bitmap getBitmap(final String text, final int size, final String color, final boolean bold, final boolean border) {
        // Outline width is a sixth of the size for bold and a quarter otherwise, so size 24 gives
        // 4 when bold and 6 when not.
        return getBitmap(text, size, size / (bold ? 6f : 4f), color, border);
    }

    public static Bitmap getBitmap(final String text, final float size, final float borderSize, final String color, final boolean border) {

        Paint strokePaint = new Paint();

        if (!border) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            strokePaint.setColor(Color.parseColor(color));
        } else {
            strokePaint.setARGB(255, 255, 255, 255);
        }
        strokePaint.setTextSize(size);
        strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(borderSize);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setAntiAlias(true);
        Paint fillPaint = new Paint();

        if (!border) {
            fillPaint.setARGB(255, 255, 255, 255);
        } else {
            fillPaint.setColor(Color.parseColor(color));
        }

        fillPaint.setTextSize(size);
        fillPaint.setTypeface(Typeface.DEFAULT_BOLD);
        fillPaint.setAntiAlias(true);

        // Padding by borderSize keeps the stroke, which extends past the glyph edge, inside the
        // bitmap. Example: ascent -20, descent 5 and borderSize 4 give baseline 24 and height
        // 24+9=33.
        final int baseline = Math.round(- strokePaint.ascent() + borderSize); // ascent() is negative
        final int descent = Math.round(strokePaint.descent() + borderSize);
        int width = Math.round(fillPaint.measureText(text) + borderSize * 2);
        int height = descent + baseline;
        // A zero dimension, possible with empty text and no border, is rejected by createBitmap,
        // so a 1x1 bitmap is used instead.
        if (width == 0 || height == 0) {
            height = 1;
            width = 1;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The stroke goes first so the fill covers its inner half.
        canvas.drawText(text, borderSize, baseline, strokePaint);
        canvas.drawText(text, borderSize, baseline, fillPaint);
        return bitmap;
    }
}
