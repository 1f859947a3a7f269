package com.ixtenix.talkingfriends.offers;

import java.util.List;

/**
 * A source of offers; listeners hear when loading starts and get the offers it found.
 */
public class OfferProvider {

    public interface OfferListener {
        void startOffersLoading();

        void offersLoaded(List<Offer> offers);
    }

    /**
     * An offer carries only its name, which updateView shows as one row.
     */
    public static class Offer {
        private final String name;

        public Offer(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The provider's name in the engine's offer reward message.
     */
    public String getProviderID() {
        // Always the first entry of Offers.PROVIDER_NAMES, so that array must not be empty.
        return Offers.PROVIDER_NAMES[0];
    }

    /**
     * Awards below this are not reported.
     */
    public int getMinPoints() {
        return 1;
    }

    /**
     * This provider keeps no points of its own to take the award from.
     */
    public void spendPoints(int points) {
    }
}
