/*
 * TextView that gets its outline from a zero-offset dark shadow, set once by every constructor
 * through init.
 */
package com.ixtenix.gamewall.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixtenix.gamewall.R;

/**
 * A text view whose text has a dark outline, so it reads on any background.
 */
public class OutlineTextView extends TextView {

    private static final int OUTLINE_COLOR = 0xFF202020;

    public OutlineTextView(Context context) {
        super(context);
        init();
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The blur radius is computed once from the text size at construction; for example, 24 px
        // text gives a 4 px radius. A later text size change keeps the old radius.
        setShadowLayer(getTextSize() / 6, 0, 0, OUTLINE_COLOR);
    }

    public void setBackgroundReward() {
        setBackgroundResource(R.drawable.gw_reward_button);
    }
}
