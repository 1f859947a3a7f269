/*
 * Five reason values: PASSED, plus four failure or opt-out cases.
 */
package com.ixtenix.funnetworks.agegate;

public enum AdapterSkipReason {
    PASSED,
    AGE_GATE_FAILED,
    IBA_OPT_OUT_PHONE,
    IBA_OPT_OUT_SETTINGS,
    CONSENT_FAILED
}
