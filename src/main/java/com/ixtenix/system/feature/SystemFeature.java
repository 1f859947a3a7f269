/*
 * Contract for a device feature that reports whether it is present.
 */
package com.ixtenix.system.feature;

public interface SystemFeature {

    boolean hasFeature();
}
