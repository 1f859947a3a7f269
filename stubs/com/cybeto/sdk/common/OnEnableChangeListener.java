package com.cybeto.sdk.common;

/**
 * Stand-in for the Bee7 SDK's enable-state callback.
 */
public interface OnEnableChangeListener {
    void onEnableChange(boolean enabled);
}
