package com.cybeto.sdk.publisher;

/**
 * Stand-in for the Bee7 SDK's publisher types: the offer filters and the click origins.
 */
public interface Publisher {

    enum AppOffersType {
        ANY, XPROMO, OTHER, NONE
    }

    enum AppOfferStartOrigin {
        DIALOG_OFFER_TEXT, DIALOG_VIDEO_BTN, DIALOG_OFFER_ICON, DIALOG_VIDEO_IMG_BTN
    }
}
