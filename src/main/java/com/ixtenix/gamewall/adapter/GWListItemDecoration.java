/*
 * Adds spacing around list cells. In a grid, cells alternate by span index: even-index cells get a
 * doubled left gap and odd-index cells a doubled right gap, which suits a two-column layout. In a
 * linear list, every cell gets the offset on three sides and triple that below. GridLayoutManager
 * is tested first because it extends LinearLayoutManager.
 */
package com.ixtenix.gamewall.adapter;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GWListItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * In pixels, as for all Rect item offsets.
     */
    private int offset;

    public GWListItemDecoration(int offset) {this.offset = offset;}


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager.LayoutParams layoutParams;
        RecyclerView.LayoutManager layoutManager;
        layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            int index = layoutParams.getSpanIndex();

            // With offset 8, an even-span cell gets 16 px left and 8 px top and bottom, and its
            // right stays 0.
            if (index % 2 == 0) {
                outRect.top = offset;
                outRect.left = offset * 2;
                outRect.bottom = offset;
            } else {
                outRect.top = offset;
                outRect.right = offset * 2;
                outRect.bottom = offset;
            }

        } else if (layoutManager instanceof LinearLayoutManager) {
            outRect.top = offset;
            outRect.bottom = offset * 3;
            outRect.left = offset;
            outRect.right = offset;
        }
    }

}
