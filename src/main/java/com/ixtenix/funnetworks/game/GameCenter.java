package com.ixtenix.funnetworks.game;

/**
 * A store's game service (achievements, sign-in).
 */
public interface GameCenter {
}
