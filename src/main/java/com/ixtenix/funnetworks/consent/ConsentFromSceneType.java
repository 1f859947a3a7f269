/*
 * Two scene values, START and SETTINGS, that a consent request can come from.
 */
package com.ixtenix.funnetworks.consent;

public enum ConsentFromSceneType {
    START,
    SETTINGS
}
