package com.cybeto.gamewall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;

import java.net.URL;

/**
 * Stand-in for the Bee7 SDK's app offer held on the device (an inner app or an external offer):
 * its name and icon are local, nothing comes from Bee7's servers.
 */
abstract class LocalAppOffer implements AppOffer {

    protected final String id;
    protected final Drawable icon;
    protected final String name;

    LocalAppOffer(String id, Drawable icon, String name) {
        this.id = id;
        this.icon = icon;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getVideoUrl() {
        return null;
    }

    @Override
    public String getCreativeUrl() {
        return null;
    }

    @Override
    public String getLocalizedName() {
        return name;
    }

    @Override
    public double getUserRating() {
        return 0;
    }

    @Override
    public URL getIconUrl(IconUrlSize size) {
        return null;
    }

    @Override
    public void getDefaultIconBitmap(Context context, IconUrlSize size, AppOfferDefaultIconListener listener) {
        Bitmap bitmap = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
        listener.onDefaultIcon(bitmap);
    }
}
