package com.cybeto.sdk.publisher.appoffer;

import android.util.Pair;

import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;

/**
 * Stand-in for the Bee7 SDK's offer with the details of how it was shown and clicked.
 */
public interface AppOfferWithResult {

    AppOffer getAppOffer();

    void setVideoOffered(Boolean videoOffered);

    void setUnitType(GameWallConfiguration.UnitType unitType);

    void setLayoutType(GameWallConfiguration.LayoutType layoutType);

    void setGameWallPosition(Pair<Integer, Integer> position);

    void setClickOrigin(Publisher.AppOfferStartOrigin origin);
}
