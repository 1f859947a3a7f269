/*
 * The reason an adapter gives when loading an ad fails.
 */
package com.ixtenix.ads.interfaces;

public enum O7LoadStatus {
    OTHER
}
