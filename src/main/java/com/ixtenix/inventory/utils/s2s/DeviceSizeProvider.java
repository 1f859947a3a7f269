package com.ixtenix.inventory.utils.s2s;

/**
 * Pixel values come straight from the display metrics; the LP variants are those pixels divided by
 * the density from getDPI().
 */
public interface DeviceSizeProvider {

    /**
     * @return Device screen width in pixels.
     */
    int getScreenWidth();

    /**
     * @return Device screen width in DP.
     */
    int getScreenWidthLP();

    /**
     * @return Device screen height in pixels.
     */
    int getScreenHeight();

    /**
     * @return Device screen height in DP.
     */
    int getScreenHeightLP();

    /**
     * @return logical display density (pixels per DP).
     */
    float getDPI();
}
