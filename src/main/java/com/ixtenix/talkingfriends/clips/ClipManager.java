package com.ixtenix.talkingfriends.clips;

/**
 * The legacy video clip manager. The O7 ads library shows the rewarded videos in this build, so
 * this one has no providers and never loads or shows a clip; it keeps the points a clip gives.
 */
public class ClipManager {

    public static String[] availableProviders = {"None available"};

    /**
     * Stays 1 until setDefaultClipPoints; any int is kept, including 0 and negatives.
     */
    private int defaultClipPoints = 1;

    public static String[] getAvailableProviders() {
        return availableProviders;
    }

    /**
     * The flag is ignored.
     */
    public void shouldCheckForZeroPoints(boolean check) {
    }

    public void setDefaultClipPoints(int points) {
        defaultClipPoints = points;
    }

    /**
     * The points one clip gives.
     */
    public int getClipAmount() {
        return defaultClipPoints;
    }

    public boolean canOnlyGiveGC() {
        // Always false.
        return false;
    }

    public void setup() {
    }

    public void loadClip() {
    }

    public boolean showClip() {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
