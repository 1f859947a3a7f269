/*
 * Ad types an adapter serves; their lowercased names key the grid's ads section.
 */
package com.ixtenix.ads.interfaces;

public enum O7AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE_AD,
    GAME_AD_INLINE_BANNER
}
