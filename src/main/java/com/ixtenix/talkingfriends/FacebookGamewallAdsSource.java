/*
 * Stands in for a Facebook gamewall ads source. Every method here is empty or returns a fixed
 * value, except loadImageFromWeb.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class FacebookGamewallAdsSource {

    public FacebookGamewallAdsSource(Context context, String gridName) {

    }

    public static String getTestID(Context context) {
        return "";
    }

    /**
     * Opens the URL's content as a stream and decodes it into a Drawable, closing the stream
     * afterwards. Any exception returns null, including a malformed URL, a failed download, or
     * content that is not an InputStream.
     */
    public static Drawable loadImageFromWeb(String url) {
        try (InputStream is = (InputStream) new URL(url).getContent()) {
            return Drawable.createFromStream(is, "src name");
        } catch (Exception e) {
            return null;
        }
    }

    public void requestNewAds(Context context, int age) {

    }

    public void setFacebookGamewallListener(Object listener) {

    }

    public List getAds() {
        return null;
    }

    boolean isInTestMode() {
        return false;
    }

}
