package com.cybeto.sdk.common.assets;

import android.content.Context;
import android.graphics.Bitmap;

import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.net.URL;

/**
 * Stand-in for the Bee7 SDK's task that loads a bitmap from a URL and hands it on.
 */
public abstract class AssetsManagerSetBitmapTask {

    private final URL url;
    private final Context context;
    private AppOffer params;

    public AssetsManagerSetBitmapTask(URL url, Context context) {
        this.url = url;
        this.context = context;
    }

    public abstract void bitmapLoadedPost(Bitmap bitmap);

    public void setParams(AppOffer params) {
        this.params = params;
    }

    public URL getUrl() {
        return url;
    }
}
