package com.cybeto.sdk.common.util;

import java.util.Locale;

/**
 * Stand-in for the Bee7 SDK's string and locale helpers.
 */
public class Utils {

    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
