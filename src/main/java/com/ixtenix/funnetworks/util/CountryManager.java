/*
 * Reads and writes the country code kept in the private "prefs" SharedPreferences file, and lists
 * country codes and names from string-array resources. getCountryCode prefers the user override
 * stored by setCountryCode over the code under cC, and returns null when neither is set. sendEvent
 * logs a settings country-select analytics event.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.grid.GridManager;

public class CountryManager {

    private CountryManager() {
    }

    /**
     * Defaults to true when the sCCO key has never been written.
     */
    public static boolean isCountryCodeOverrideEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return sp.getBoolean("sCCO", true);
    }

    public static String getBackendCountryCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return sp.getString("cC", null);
    }
    public static String getCountryCodeOverride(Context context) {
        SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return sp.getString("ccUserOverride", null);
    }

    /**
     * Empty strings count as missing, so an empty override never hides the other code. Example:
     * override "" with cC "DE" gives "DE"; if both are empty the result is null.
     */
    public static String getCountryCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        String countryCode = sp.getString("ccUserOverride", null);

        if (TextUtils.isEmpty(countryCode)) {
            if (!TextUtils.isEmpty(getBackendCountryCode(context))) {
                countryCode = getBackendCountryCode(context);
            } else {
                countryCode = null;
            }
        }
        return countryCode;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void setCountryCode(Context context, String countryCode) {
        SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        sp.edit().putString("ccUserOverride", countryCode).apply();
    }

    public static String[] getCountryCodes(Context context){
        return context.getResources().getStringArray(R.array.county_codes);
    }

    public static String[] getCountryNames(Context context){
        return context.getResources().getStringArray(R.array.countries);
    }

    /**
     * p1 carries the chosen value, and isImmediate is passed to the tracker unchanged.
     */
    public static void sendEvent(String p1, boolean isImmediate, Context context) {
        BigQueryEvent.Builder eventBuilder = new BigQueryEvent.Builder(
                "settings",
                "country-select");
        eventBuilder.setP1(p1);
        GridManager.getBigQueryTracker().addEvent(eventBuilder.build(context), isImmediate);
    }
}
