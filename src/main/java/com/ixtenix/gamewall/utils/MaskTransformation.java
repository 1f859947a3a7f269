/*
 * Picasso transformation that paints the mask drawable over a new ARGB_8888 bitmap of the source's
 * size, then draws the source on top with SRC_IN, so each source pixel keeps only as much alpha as
 * the mask has there. The source bitmap is recycled and the new one returned.
 */
package com.ixtenix.gamewall.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Transformation;

/**
 * Cuts an icon to the shape of a mask drawable: the icon stays where the mask is opaque.
 */
public class MaskTransformation implements Transformation {

    private final Context context;
    private final int maskId;

    public MaskTransformation(Context context, int maskId) {
        // Keeps the application context rather than the one passed in, so holding this
        // transformation does not hold an activity.
        this.context = context.getApplicationContext();
        this.maskId = maskId;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Drawable mask = context.getResources().getDrawable(maskId);
        mask.setBounds(0, 0, width, height);
        mask.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps the source only where the canvas already has alpha, which at this point
        // comes from the mask alone.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, null, new Rect(0, 0, width, height), paint);
        // Picasso expects a transformation that returns a new bitmap to recycle the input.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Picasso uses this key to cache transformed results, so masks with different ids never
        // share a cached bitmap.
        return "mask:" + maskId;
    }
}
