/*
 * Gives each RecyclerView child a fixed margin derived from a single offset value. In the "more
 * screen" layout the margin is equal on all four sides; otherwise the left and bottom are tripled
 * and the right is zero. The second constructor resolves a dimension resource to pixels.
 */
package com.ixtenix.gamewall.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int mItemOffset;
    private boolean moreScreen;

    public ItemOffsetDecoration(final int itemOffset,boolean moreScreen) {
        mItemOffset = itemOffset;
        this.moreScreen = moreScreen;
    }

    public ItemOffsetDecoration(@NonNull final Context context, @DimenRes final int itemOffsetId, boolean moreScreen) {
        this(context.getResources().getDimensionPixelSize(itemOffsetId),moreScreen);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if(moreScreen) {
            // For example, an offset of 4 gives 4 px on every side.
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }else{
            // For example, an offset of 4 gives left 12, top 4, right 0 and bottom 12.
            outRect.set(3*mItemOffset, mItemOffset, 0, 3*mItemOffset);
        }
    }
}
