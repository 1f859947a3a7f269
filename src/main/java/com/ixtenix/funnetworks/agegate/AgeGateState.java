/*
 * Age gate states, each paired with a fixed integer for storing; getAgeGateStateByValue maps an
 * integer back to its state.
 */
package com.ixtenix.funnetworks.agegate;

public enum AgeGateState {
    AGE_GATE_NEVER_USED(0),
    AGE_GATE_PASSED(1),
    AGE_GATE_FAILED(2),
    AGE_GATE_CANCELLED(3),
    AGE_GATE_FORCE_SHOW(4),
    AGE_GATE_GRID_LIMIT_PENDING(5);

    private final int value;

    AgeGateState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static AgeGateState getAgeGateStateByValue(int value) {
        for (AgeGateState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        // An unknown value, such as 9, falls back to AGE_GATE_NEVER_USED rather than null.
        return AGE_GATE_NEVER_USED;
    }
}
