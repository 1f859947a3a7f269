/*
 * Static entry point for offers that keeps one OfferProvider in a public static field. init
 * replaces that provider on every call; the other methods take no action and return fixed values,
 * false or null, so callers such as OffersViewHelper.hasOwnUI get false and listeners passed to
 * loadOffers receive no callback.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Context;

public class Offers implements OffersCommon {


    public static final String[] PROVIDER_NAMES = { "None available" };



    /**
     * Stays null until init has run.
     */
    public static OfferProvider provider;

    //////////////////////////////////////////////////////////////////
    //
    // Public service methods
    //
    //////////////////////////////////////////////////////////////////

    public static synchronized void init(Context context) {
        provider = new OfferProvider();
    }

    public static synchronized void onResume() {
    }

    /**
     * Returns without calling the listener, so a caller's view keeps whatever it showed before
     * loading began.
     */
    public static void loadOffers(String logicPointKey, OfferProvider.OfferListener callback) {
    }

    public static void preloadOffers(String logicPointKey,
                                     OfferProvider.OfferListener callback) {
    }


    public static boolean hasOwnUI() {
        return false;
    }

    public static boolean usePointsDivisor() {
        return false;
    }

    public static OffersCallback getOffersCallback() {
        return null;
    }

    /**
     * Returns false, which OffersViewHelper.startUI discards.
     */
    public static boolean startUI() {
        return false;
    }



    ////////////////////////////////////////////////////////////
    //
    // Tracking currency changes
    //
    ////////////////////////////////////////////////////////////

    public static synchronized void registerExchangeRateDenominator(String currencyCode,
                                                                    int denominator) {
    }



    ////////////////////////////////////////////////////////////
    //
    // Tracking action changes
    //
    ////////////////////////////////////////////////////////////

    public static void setCurrActionIsUnlock() {

    }

    public static void setCurrActionIsGC() {

    }

    public static boolean wasLastActionUnlock() {
        return false;
    }

    public static boolean wasLastActionGC() {
        return false;
    }

}
