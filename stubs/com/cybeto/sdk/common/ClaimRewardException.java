package com.cybeto.sdk.common;

/**
 * Stand-in for the Bee7 SDK's failed-claim exception.
 */
public class ClaimRewardException extends Exception {
    public ClaimRewardException(String message) {
        super(message);
    }
}
