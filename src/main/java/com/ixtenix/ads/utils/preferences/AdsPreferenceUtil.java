package com.ixtenix.ads.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads' debug settings, kept in the app's default preferences: a provider picked per ad type
 * and whether the game should ignore ad timeouts.
 */
public class AdsPreferenceUtil {

    private static final String KEY_IGNORE_ADS_TIMEOUTS = "ignoreAdsTimeouts";
    /**
     * The enum name follows this prefix, for example "adProvider_INTERSTITIAL". The key the screen
     * writes and the key getSelectedProvider reads must stay the same.
     */
    private static final String KEY_PROVIDER = "adProvider_";
    /**
     * The stored value that means the grid's order. It is listed first in every choice and read
     * back as null.
     */
    private static final String AUTOMATIC = "automatic";

    public enum GameType {
        UNITY
    }

    /**
     * There is no entry for GAME_AD_INLINE_BANNER, so the screen offers no provider choice for
     * that type.
     */
    public enum ProvidersList {
        BANNERS(O7AdType.BANNER),
        INTERSTITIALS(O7AdType.INTERSTITIAL),
        REWARDED_INTERSTITIALS(O7AdType.REWARDED),
        NATIVE_ADS(O7AdType.NATIVE_AD);

        private final O7AdType adType;

        ProvidersList(O7AdType adType) {
            this.adType = adType;
        }
    }

    public static boolean isIgnoreAdsTimeoutsEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_IGNORE_ADS_TIMEOUTS, false);
    }

    /**
     * The provider picked in the settings for this ad type, or null when the grid's order holds.
     */
    public static String getSelectedProvider(Context context, O7AdType adType) {
        String provider = getPreferences(context).getString(KEY_PROVIDER + adType, AUTOMATIC);
        return AUTOMATIC.equals(provider) ? null : provider;
    }

    /**
     * Adds to the category the timeouts switch and, for each list, a choice among the registered
     * adapters of its ad type.
     */
    public static void setupProviderPreferenceList(PreferenceActivity activity, GameType gameType,
            String categoryKey, ProvidersList... lists) {
        PreferenceCategory category = (PreferenceCategory) activity.findPreference(categoryKey);

        CheckBoxPreference ignoreTimeouts = new CheckBoxPreference(activity);
        ignoreTimeouts.setKey(KEY_IGNORE_ADS_TIMEOUTS);
        ignoreTimeouts.setTitle("Ignore ads timeouts");
        category.addPreference(ignoreTimeouts);

        for (ProvidersList list : lists) {
            List<String> providers = new ArrayList<>();
            providers.add(AUTOMATIC);
            // Only adapters registered when the screen is built are offered.
            for (BaseAdapter adapter : O7Ads.getAdapters(activity)) {
                if (adapter.getAdType() == list.adType) {
                    providers.add(adapter.getGridName());
                }
            }
            // Entries and values are both grid names, so the stored value matches the provider
            // names that O7AdsManager compares against.
            String[] names = providers.toArray(new String[0]);
            ListPreference preference = new ListPreference(activity);
            preference.setKey(KEY_PROVIDER + list.adType);
            preference.setTitle(list.name());
            // ListPreference shows the chosen entry in place of %s.
            preference.setSummary("%s");
            preference.setEntries(names);
            preference.setEntryValues(names);
            preference.setDefaultValue(AUTOMATIC);
            category.addPreference(preference);
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
