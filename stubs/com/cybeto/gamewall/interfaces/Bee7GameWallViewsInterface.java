package com.cybeto.gamewall.interfaces;

/**
 * Stand-in for the Bee7 SDK's hook for custom wall views (the game sets none).
 */
public interface Bee7GameWallViewsInterface {
}
