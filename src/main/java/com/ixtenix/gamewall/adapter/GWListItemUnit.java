/*
 * Holds one icon cell's views. The constructor sizes the icon and the title as squares of the
 * computed item size, and the mini-game badge to that size divided by 2.5. Three setters, one per
 * item kind, load the icon with Picasso and mask it with icon_mask, and each sets which badge is
 * visible.
 */
package com.ixtenix.gamewall.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.gamewall.R;
import com.ixtenix.gamewall.data.GWAppData;
import com.ixtenix.gamewall.data.GWMiniGame;
import com.ixtenix.gamewall.data.GWOfferData;
import com.ixtenix.gamewall.ui.views.GWUnit;
import com.ixtenix.gamewall.utils.CommonUtils;
import com.ixtenix.gamewall.utils.MaskTransformation;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class GWListItemUnit extends RecyclerView.ViewHolder {

    public TextView title;
    public ImageView subIcon;
    public ImageView subIconMinigame;

    public ImageView icon;
    public GWUnit innerItemView;

    public GWListItemUnit(View itemView) {
        super(itemView);
        innerItemView = itemView.findViewById(R.id.constraintlayout_item_view);
        title = itemView.findViewById(R.id.textview_unit_title);
        icon = itemView.findViewById(R.id.imageview_unit_icon);
        subIcon = itemView.findViewById(R.id.imageview_unit_subicon);
        subIconMinigame = itemView.findViewById(R.id.imageview_unit_subicon_mini);

        // The map must contain "itemSize", or unboxing the null value throws. For example, an
        // itemSize of 200 makes the icon and title 200 px and the badge 80 px.
        Map<String, Integer> size = CommonUtils.calculateItemSize(itemView.getContext());
        icon.getLayoutParams().height = size.get("itemSize");
        icon.getLayoutParams().width = size.get("itemSize");

        title.getLayoutParams().width = size.get("itemSize");
        title.getLayoutParams().height = size.get("itemSize");

        subIconMinigame.getLayoutParams().height = (int) (size.get("itemSize") / 2.5);
        subIconMinigame.getLayoutParams().width = (int) (size.get("itemSize") / 2.5);
    }

    public void setGwOfferDataIcon(GWOfferData obj) {
        subIcon.setVisibility(View.VISIBLE);
        // INVISIBLE hides the mini-game badge but keeps its space in the layout.
        subIconMinigame.setVisibility(View.INVISIBLE);
        Picasso.with(itemView.getContext()).load(obj.getIconUrl())
                .transform(new MaskTransformation(itemView.getContext(), R.drawable.icon_mask))
                .into(icon);
    }

    public void setGwAppDataIcon(GWAppData obj) {
        subIcon.setVisibility(View.INVISIBLE);
        subIconMinigame.setVisibility(View.INVISIBLE);
        Picasso.with(itemView.getContext()).load(obj.getIconUrl())
                .transform(new MaskTransformation(itemView.getContext(), R.drawable.icon_mask))
                .into(icon);
    }


    public void setImageMinigameIcon(GWMiniGame obj, String activeMiniGame) {
        // Both badges are reset first because holders are recycled; the key badge returns only
        // when this game's id equals the active id.
        subIcon.setVisibility(View.GONE);
        subIconMinigame.setVisibility(View.GONE);

        // The cast requires the holder's context to be an Activity.
        int minigamePackageIcon = CommonUtils.getDrawableFromActivityResource(obj.getAppId(), (Activity) itemView.getContext());
        if (obj.getId().equals(activeMiniGame)) {
            subIconMinigame.setImageDrawable(itemView.getResources().getDrawable(R.drawable.gw_icon_key));
            subIconMinigame.setVisibility(View.VISIBLE);
        }

        // A value of 0 means no drawable was resolved, so the icon keeps whatever image the holder
        // already showed.
        if (minigamePackageIcon != 0)
            Picasso.with(itemView.getContext()).load(minigamePackageIcon)
                    .transform(new MaskTransformation(itemView.getContext(), R.drawable.icon_mask))
                    .into(icon);
    }

}
