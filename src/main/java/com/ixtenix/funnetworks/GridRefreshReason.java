package com.ixtenix.funnetworks;

/**
 * Why the grid is checked: NONE downloads only when the stored grid is due, any other reason
 * downloads at once.
 */
public enum GridRefreshReason {
    NONE,
    /**
     * Check prompted by an incoming push; downloads at once.
     */
    PUSH_RECEIVED
}
