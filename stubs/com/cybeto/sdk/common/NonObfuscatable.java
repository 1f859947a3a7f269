package com.cybeto.sdk.common;

/**
 * Stand-in for the Bee7 SDK's marker for classes kept by name.
 */
public interface NonObfuscatable {
}
