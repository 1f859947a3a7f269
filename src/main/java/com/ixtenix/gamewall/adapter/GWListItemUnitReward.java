/*
 * Holds the vault cell's views and sizes them from the computed item size. The inner view is twice
 * the item width on the more screen and one item width elsewhere, and 20 px taller than an item.
 * The icon is square and the title gets the shared font.
 */
package com.ixtenix.gamewall.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.gamewall.R;
import com.ixtenix.gamewall.ui.views.GWUnit;
import com.ixtenix.gamewall.utils.CommonUtils;

import java.util.Map;

public class GWListItemUnitReward extends RecyclerView.ViewHolder {

    public ImageView itemIcon;
    public ImageView itemSubIcon;
    public TextView itemTitle;
    public GWUnit innerItemView;

    public GWListItemUnitReward(View itemView, boolean moreScreen) {
        super(itemView);
        innerItemView = itemView.findViewById(R.id.constraintlayout_item_view);
        itemIcon = itemView.findViewById(R.id.imageview_item_icon);
        itemTitle = itemView.findViewById(R.id.textview_item_title);
        itemSubIcon = itemView.findViewById(R.id.imageview_item_key);

        Map<String, Integer> size = CommonUtils.calculateItemSize(itemView.getContext());
        // With an itemSize of 200, the more screen gives a width of 400 and other screens 200; the
        // height is 220 either way.
        if (moreScreen)
            innerItemView.getLayoutParams().width = size.get("itemSize") * 2;
        else
            innerItemView.getLayoutParams().width = size.get("itemSize");

        innerItemView.getLayoutParams().height = size.get("itemSize") + 20;
        itemIcon.getLayoutParams().width = size.get("itemSize");
        itemIcon.getLayoutParams().height = size.get("itemSize");
        itemTitle.setTypeface(CommonUtils.getFont(itemView.getContext(), false));
    }


}
