/*
 * Pairs an orientation with the obstructions found for it. The nested Orientation enum maps its
 * four values to fixed integer codes, from PORTRAIT 1 to LANDSCAPE_RIGHT 4.
 */
package com.ixtenix.funnetworks.ui.obstructions;

import java.util.List;

/**
 * The display obstructions for one screen orientation. Orientation codes are the engine's screen
 * orientation values.
 */
public class DisplayObstructionsInfo {

    public enum Orientation {
        PORTRAIT(1), PORTRAIT_UPSIDE_DOWN(2), LANDSCAPE_LEFT(3), LANDSCAPE_RIGHT(4);

        private final int code;

        Orientation(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final Orientation orientation;

    /**
     * Stored as given, not copied, so later changes to the caller's list show through here.
     */
    private final List<DisplayObstruction> obstructions;

    public DisplayObstructionsInfo(Orientation orientation, List<DisplayObstruction> obstructions) {
        this.orientation = orientation;
        this.obstructions = obstructions;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public List<DisplayObstruction> getObstructions() {
        return obstructions;
    }

    /**
     * Expects a non-null list: a null list throws here, while an empty one returns false.
     */
    public boolean hasObstructions() {
        return !obstructions.isEmpty();
    }

    @Override
    public String toString() {
        return "DisplayObstructionsInfo{orientation=" + orientation + ", obstructions=" + obstructions + '}';
    }
}
