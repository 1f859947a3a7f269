package com.ixtenix.ads.adapters;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * An adapter whose ad covers the screen: interstitials and rewarded videos.
 */
public abstract class FullpageAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    /**
     * Adds nothing to BaseAdapter; the type only marks ads shown over the whole screen.
     */
    public FullpageAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }
}
