package com.ixtenix.ads.adapters;

import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * An adapter whose ad is a banner: the ads manager puts its view into the banner wrapper.
 */
public abstract class BannerAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    public BannerAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    /**
     * O7AdsManager adds this view to the banner wrapper and then calls show.
     */
    public abstract View getView();
}
