/*
 * Registers Duoku ad adapters for the ad kinds enabled through setAdType. It adds a banner and an
 * interstitial adapter under grid name "duoku", and a rewarded adapter under "duokuclips", each
 * only when its flag is set. It then hands the whole set to O7Ads.registerProviders and returns
 * it.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.ad.adapter.DuokuBannerAdapter;
import com.ixtenix.talkingfriends.ad.adapter.DuokuInterstitialAdapter;
import com.ixtenix.talkingfriends.ad.adapter.DuokuRewardAdapter;

import java.util.Set;

public class BaiduAdProvider extends BaseProvider {

    private final String TAG = "LIBADS_" + BaiduAdProvider.class.getName();

    @Override
    public Set<BaseAdapter> register(Context context) {
        Log.i(TAG, "Baidu AD provider start register adapter");
        // New adapters are added to the set getAdapters returns, and that set, earlier entries
        // included, is what gets registered and returned.
        Set<BaseAdapter> baseAdapters = O7Ads.getAdapters(context);
        Log.i(TAG, "Baidu AD provider:  hasBanner: " + hasBanner + " hasInterstitial: " + hasInterstitial + " hasVideo:" + hasVideo);
        // The flags default to false, so setAdType must run before register, or nothing is added.
        if (hasBanner) {
            DuokuBannerAdapter baiduBannerAdapter =new DuokuBannerAdapter(context, "duoku", O7AdType.BANNER);
            baseAdapters.add(baiduBannerAdapter);
        }
        if (hasInterstitial) {
            DuokuInterstitialAdapter baiduInterstitialAdapter = new DuokuInterstitialAdapter(context, "duoku", O7AdType.INTERSTITIAL);
            baseAdapters.add(baiduInterstitialAdapter);
        }

        if(hasVideo){
            DuokuRewardAdapter baiduRewardAdapter =new DuokuRewardAdapter(context, "duokuclips", O7AdType.REWARDED);
            baseAdapters.add(baiduRewardAdapter);
        }

        O7Ads.registerProviders(baseAdapters);
        Log.i(TAG, "Baidu AD provider all adapters registered");
        return baseAdapters;
    }
}
