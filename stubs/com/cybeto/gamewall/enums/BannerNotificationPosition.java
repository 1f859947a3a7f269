package com.cybeto.gamewall.enums;

/**
 * Stand-in for the Bee7 SDK's banner notification positions.
 */
public enum BannerNotificationPosition {
    TOP_DOWN
}
