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

    public static class Offer {
        private final String name;

        public Offer(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
