package com.ixtenix.ads;

import android.content.Context;

import com.ixtenix.ads.adapters.BaseAdapter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the adapters that the ad providers register, in the order they were added.
 */
public class O7Ads {

    private static Set<BaseAdapter> adapters = new LinkedHashSet<>();

    /**
     * The context is not used, so every caller gets the same set.
     */
    public static synchronized Set<BaseAdapter> getAdapters(Context context) {
        return adapters;
    }

    public static synchronized void registerProviders(Set<BaseAdapter> providers) {
        // Replaces the whole set, so adapters registered earlier are dropped. The set passed in is
        // kept as it is, not copied.
        adapters = providers;
    }
}
