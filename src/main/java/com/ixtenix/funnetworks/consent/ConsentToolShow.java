/*
 * Names the reasons ConsentTool gives for showing or hiding the consent screen, with helpers that
 * test a returned set for show, first-time or new-consent cases.
 */
package com.ixtenix.funnetworks.consent;

import java.util.EnumSet;

public enum ConsentToolShow {
    SHOW,
    NO_SHOW,
    FIRST_TIME,

    AGE_GATE_FAIL,
    INVALID_CONSENT_TIME,
    EXPIRED_CONSENT_TIME,
    NEW_CONSENT;

    public static boolean isShow(EnumSet<ConsentToolShow> enumSet) {
        return enumSet.contains(SHOW);
    }

    public static boolean isFirstTime(EnumSet<ConsentToolShow> enumSet) {
        return enumSet.contains(FIRST_TIME);
    }

    public static boolean isNewConsent(EnumSet<ConsentToolShow> enumSet) {
        // A first showing never counts as new consent, even when NEW_CONSENT is in the set.
        return !enumSet.contains(FIRST_TIME) && enumSet.contains(NEW_CONSENT);
    }
}
