package com.cybeto.sdk.publisher;

/**
 * Stand-in for the Bee7 SDK's game-wall configuration types (unit and layout kinds, the video
 * prequalification settings, which come from Bee7's servers).
 */
public class GameWallConfiguration {

    public enum UnitType {
        OFFER_VIDEO
    }

    public enum LayoutType {
        LANDSCAPE_LEFT
    }

    public static class VideoPrequalGlobalConfig {
    }
}
