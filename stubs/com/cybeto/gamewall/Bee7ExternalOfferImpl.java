package com.cybeto.gamewall;

import android.graphics.drawable.Drawable;

import com.cybeto.gamewall.interfaces.Bee7ExternalOffer;


/**
 * Stand-in for the Bee7 SDK's external offer: an offer from outside Bee7 that the wall shows in
 * ExternalOfferDialog.
 */
public class Bee7ExternalOfferImpl extends LocalAppOffer implements Bee7ExternalOffer {

    private final boolean video;
    private final String description;
    private final String ctaText;
    private final OfferCallback offerCallback;

    public Bee7ExternalOfferImpl(String id, Drawable icon, String name, boolean video, String description,
                                 String ctaText, OfferCallback offerCallback) {
        super(id, icon, name);
        this.video = video;
        this.description = description;
        this.ctaText = ctaText;
        this.offerCallback = offerCallback;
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
}
