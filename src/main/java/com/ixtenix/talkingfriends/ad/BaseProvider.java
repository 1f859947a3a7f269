/*
 * Base for ad providers. setAdType records which ad kinds to enable in protected flags that
 * subclasses read in register. Here register returns null and exit does nothing.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;

import com.ixtenix.ads.adapters.BaseAdapter;

import java.util.Set;

public class BaseProvider {

    protected boolean hasBanner;
    protected boolean hasInterstitial;
    protected boolean hasVideo;

    public void setAdType(boolean banner, boolean interstitial, boolean video) {
        this.hasBanner = banner;
        this.hasInterstitial = interstitial;
        this.hasVideo = video;
    }

    public Set<BaseAdapter> register(Context context) {
        return null;
    }

    public void exit(Context context){}
}
