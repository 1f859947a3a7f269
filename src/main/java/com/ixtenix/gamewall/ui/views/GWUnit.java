/*
 * A ConstraintLayout tile that stores its column and row position and the data item it shows, so
 * code holding the view can tell which item and slot it stands for.
 */
package com.ixtenix.gamewall.ui.views;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

import com.ixtenix.gamewall.R;
import com.ixtenix.gamewall.data.GWBaseData;
import com.ixtenix.gamewall.utils.CommonUtils;

public class GWUnit extends ConstraintLayout {
    /**
     * The column index within the row and the row index, normally set together through
     * setPosition.
     */
    private Integer positionX;
    private Integer positionY;
    private GWBaseData itemData;

    public GWUnit(Context context) {
        super(context);
    }

    public GWUnit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GWUnit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Integer getPositionX() {
        return positionX;
    }

    public void setPositionX(Integer positionX) {
        this.positionX = positionX;
    }

    public Integer getPositionY() {
        return positionY;
    }

    public void setPositionY(Integer positionY) {
        this.positionY = positionY;
    }

    public void setPosition(Integer positionX, Integer positionY) {
        this.positionX = positionX;
        this.positionY = positionY;
    }

    public GWBaseData getItemData() {
        return itemData;
    }

    public void setItemData(GWBaseData itemData) {
        this.itemData = itemData;
    }

    /**
     * Returns the header-height dimension divided by 1.1, scaled for the activity through
     * CommonUtils.
     */
    public int getTopMargin(Activity activity) {
        return CommonUtils.calculateScaledSize(activity, (float) (getContext().getResources().getDimension(R.dimen.gw_header_height) / 1.1));
    }
}
