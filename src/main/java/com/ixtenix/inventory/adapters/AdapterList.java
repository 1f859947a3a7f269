/*
 * Supplies the ad adapters for this build: getAdapters returns an empty set, and createS2SAdapter
 * returns null and ignores its arguments.
 */
package com.ixtenix.inventory.adapters;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.inventory.configuration.BaseConfig;
import com.ixtenix.inventory.interfaces.O7AdType;
import com.ixtenix.inventory.utils.s2s.DeviceSizeProvider;

import java.util.HashSet;
import java.util.Set;

public final class AdapterList {

    public static Set<BaseAdapter> getAdapters(Context context) {
        // Each call creates a new set, so callers get their own empty collection.
        Set<BaseAdapter> adapters = new HashSet<BaseAdapter>();

        return adapters;
    }

    public static BaseAdapter createS2SAdapter(Context context, Handler handler, BaseConfig config, DeviceSizeProvider sizeProvider, String nativePgn,
            String nativePageName, O7AdType adType) {
        // no S2S adapters in this build
        BaseAdapter s2SAdapter = null;

        // Callers must handle a null result, because no S2S adapter is ever built.
        return s2SAdapter;
    }

}
