package com.cybeto.gamewall.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the Bee7 SDK's image view.
 */
public class Bee7ImageView extends ImageView {

    public Bee7ImageView(Context context) {
        super(context);
    }

    public Bee7ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
