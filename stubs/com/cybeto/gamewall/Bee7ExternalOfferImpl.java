package com.cybeto.gamewall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cybeto.gamewall.interfaces.Bee7ExternalOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;

import java.net.URL;

/**
 * Stand-in for the Bee7 SDK's external offer: an offer from outside Bee7 that the wall shows in
 * ExternalOfferDialog.
 */
public class Bee7ExternalOfferImpl implements Bee7ExternalOffer {

    private final String id;
    private final Drawable icon;
    private final String name;
    private final boolean video;
    private final String description;
    private final String ctaText;
    private final OfferCallback offerCallback;

    public Bee7ExternalOfferImpl(String id, Drawable icon, String name, boolean video, String description,
                                 String ctaText, OfferCallback offerCallback) {
        this.id = id;
        this.icon = icon;
        this.name = name;
        this.video = video;
        this.description = description;
        this.ctaText = ctaText;
        this.offerCallback = offerCallback;
    }

    public String getId() {
        return id;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLocalizedDescription() {
        return description;
    }

    @Override
    public String getCtaText() {
        return ctaText;
    }

    @Override
    public OfferCallback getOfferCallback() {
        return offerCallback;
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
