/*
 * Reads and builds the debug settings of the legacy ads, and adds a row of debug buttons to an
 * activity. The settings screen gets two boolean switches and one provider choice per requested
 * list, under the keys defined here. The readers look the switches up under the same keys in the
 * preferences that the AdManager callback returns, and an absent key reads as false. The button
 * row is tagged so that only one is ever added to a window.
 */
package com.ixtenix.talkingfriends.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.clips.ClipManager;
import com.ixtenix.talkingfriends.offers.Offers;

/**
 * Debug settings and buttons of the legacy ads. The settings live in the app's preferences.
 */
public class AdsDebugUiUtils {

    private static final String KEY_IGNORE_ADS_TIMEOUTS = "ignoreAdsTimeouts";
    private static final String KEY_DISABLE_HARD_CODED_AD_IDS = "disableHardCodedAdIds";
    /**
     * The list's enum name is appended, so BANNERS is stored under legacyAdProvider_BANNERS.
     */
    private static final String KEY_PROVIDER = "legacyAdProvider_";
    /**
     * Tag of the button row; showDebugBtns looks for it in the decor view before adding another
     * row.
     */
    private static final String DEBUG_BUTTONS = "adsDebugButtons";

    public enum GameType {
        UNITY
    }

    /**
     * Lists that can get a provider choice; VAST has no case of its own in the switch below.
     */
    public enum ProvidersList {
        BANNERS,
        INTERSTITIALS,
        REWARDED_INTERSTITIALS,
        VAST,
        OFFERS
    }

    /**
     * False until an AdManager (and with it the app's preferences) exists.
     */
    public static boolean isIgnoreAdsTimeoutsEnabled() {
        AdInterfaces.AdManagerCallback callback = AdManager.getAdManagerCallback();
        // A null callback returns false without reading any preferences.
        return callback != null && callback.getPreferences().getBoolean(KEY_IGNORE_ADS_TIMEOUTS, false);
    }

    /**
     * Unlike isIgnoreAdsTimeoutsEnabled, this dereferences callback directly, so callers must pass
     * a non-null one.
     */
    public static boolean isDisableHardCodedAdIdsEnabled(AdInterfaces.AdManagerCallback callback) {
        return callback.getPreferences().getBoolean(KEY_DISABLE_HARD_CODED_AD_IDS, false);
    }

    /**
     * Adds the Interstitial, Settings and Video buttons at the bottom of the screen, once.
     */
    public static void showDebugBtns(View.OnClickListener interstitial, View.OnClickListener settings,
            View.OnClickListener video, AdInterfaces.AdManagerCallback callback) {
        Activity activity = callback.getActivity();
        // The search covers the whole window, so a second call leaves the single existing row in
        // place.
        if (activity.getWindow().getDecorView().findViewWithTag(DEBUG_BUTTONS) != null) {
            return;
        }
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setTag(DEBUG_BUTTONS);
        addButton(buttons, "Interstitial", interstitial);
        addButton(buttons, "Settings", settings);
        addButton(buttons, "Video", video);
        // The row is sized to its buttons and pinned to the bottom start corner, drawn over the
        // existing content.
        activity.addContentView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
    }

    private static void addButton(LinearLayout buttons, String text, View.OnClickListener listener) {
        Button button = new Button(buttons.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        buttons.addView(button);
    }

    /**
     * Adds to the category the two debug switches and, for each list, a choice among its legacy
     * providers.
     */
    public static void setupProviderPreferenceList(PreferenceActivity activity, GameType gameType,
            String categoryKey, ProvidersList... lists) {
        // The category must already exist under categoryKey on this screen; the cast and every
        // addPreference below depend on it.
        PreferenceCategory category = (PreferenceCategory) activity.findPreference(categoryKey);
        addCheckBox(activity, category, KEY_IGNORE_ADS_TIMEOUTS, "Ignore ads timeouts");
        addCheckBox(activity, category, KEY_DISABLE_HARD_CODED_AD_IDS, "Disable hard-coded ad ids");
        for (ProvidersList list : lists) {
            String[] providers;
            switch (list) {
                case BANNERS:
                    providers = AdManager.availableProviders;
                    break;
                case INTERSTITIALS:
                    providers = Interstitial.getAvailableProviders();
                    break;
                case REWARDED_INTERSTITIALS:
                    providers = ClipManager.getAvailableProviders();
                    break;
                case OFFERS:
                    providers = Offers.PROVIDER_NAMES;
                    break;
                // Only VAST reaches this branch, and it gets a single placeholder entry.
                default:
                    providers = new String[]{"None available"};
            }
            ListPreference preference = new ListPreference(activity);
            // For example, the OFFERS list gets the key legacyAdProvider_OFFERS.
            preference.setKey(KEY_PROVIDER + list);
            preference.setTitle(list.name());
            // ListPreference formats %s with the chosen entry, so the summary shows the current
            // provider.
            preference.setSummary("%s");
            preference.setEntries(providers);
            // Entries double as values, so the stored string is the provider name as shown.
            preference.setEntryValues(providers);
            category.addPreference(preference);
        }
    }

    private static void addCheckBox(PreferenceActivity activity, PreferenceCategory category, String key,
            String title) {
        CheckBoxPreference preference = new CheckBoxPreference(activity);
        preference.setKey(key);
        preference.setTitle(title);
        category.addPreference(preference);
    }
}
