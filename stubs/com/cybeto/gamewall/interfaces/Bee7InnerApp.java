package com.cybeto.gamewall.interfaces;

import com.cybeto.sdk.publisher.appoffer.AppOffer;

/**
 * Stand-in for the Bee7 SDK's local (inner) app: a mini game, the vault or the reward icon.
 */
public interface Bee7InnerApp extends AppOffer {

    boolean isActive();

    long getAmount();

    String getCurrency();

    boolean isFree();

    long getCoolDownT();
}
