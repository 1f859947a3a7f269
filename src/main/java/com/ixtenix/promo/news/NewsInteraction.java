package com.ixtenix.promo.news;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.creative.PromoCreativeData;

/**
 * A click on a creative: starts the advertised app when it is installed, otherwise opens the
 * creative's link (its store page or web address).
 */
public class NewsInteraction {

    private static final String TAG = "NewsInteraction";

    public void clicked(NewsContext newsContext, NewsCreativeHandler creativeHandler, Activity activity) {
        PromoCreativeData creativeData = creativeHandler.getCreativeData();
        Logger.debug(TAG, "clicked %s: %s", newsContext, creativeData);

        if (creativeData.getAdvertisedAppId() != null) {
            // The launch intent is null when the app is not installed or has no launcher activity;
            // the link is used instead.
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(creativeData.getAdvertisedAppId());
            if (launchIntent != null) {
                activity.startActivity(launchIntent);
                return;
            }
        }
        // With neither a launchable app nor a link, the click does nothing.
        if (creativeData.getActionUrl() != null) {
            ActionUtils.openByUri(activity, Uri.parse(creativeData.getActionUrl()));
        }
    }
}
