/*
 * Settings and debug screen for the engine, built from the common preferences XML. onCreate hides
 * the notifications toggle when push isn't allowed, the OS is older than Froyo, or no "pnp" value
 * has been stored. On non-release builds it fills the development category with ad-provider
 * choices, on release builds it removes that category, and it extends the debug info summary.
 * onPreferenceTreeClick handles clicks by preference key: it registers or unregisters push,
 * switches the backend, or runs debug actions.
 */
package com.ixtenix.engine.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.engine.EngineApplication;
import com.ixtenix.engine.R;
import com.ixtenix.engine.ads.O7AdsManager;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.gui.AdsDebugUiUtils;
import com.ixtenix.talkingfriends.offers.Offers;

import java.io.File;

public class Preferences extends PreferenceActivity {

	private static final String TAG = "Preferences";
    private static final String PREF_USE_DEV_BACKEND = "devBackend";

	private boolean refreshOffers = false;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An "error" extra turns the screen into an installation error dialog, and no preferences
		// are loaded.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("error")) {
			Util.showDialog(this, -1, R.string.installation_error, true);
			return;
		}

		addPreferencesFromResource(R.xml.common_preferences);

        CheckBoxPreference devBackendPref = (CheckBoxPreference) findPreference(PREF_USE_DEV_BACKEND);
        if (devBackendPref != null) {
            // The checkbox mirrors what FunNetworks.useDevelServer() reports when the screen
            // opens.
            devBackendPref.setChecked(FunNetworks.useDevelServer());
        }

		// This branch applies only when a native activity exists and its settings reject push;
		// without a native activity, the checks below decide.
		if (EngineApplication.nativeActivity != null && EngineApplication.nativeActivity.getSettings().allowPush(this) == false) {

		    CheckBoxPreference pref = (CheckBoxPreference) findPreference("notifications");
		    PreferenceCategory category = (PreferenceCategory) findPreference("notifications_category");
		    category.removePreference(pref);

		    // The category is dropped once it is empty, so no bare header is left behind.
		    if (category.getPreferenceCount() == 0) {
		        getPreferenceScreen().removePreference(category);
		    }

		} else {

		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {

		        CheckBoxPreference pref = (CheckBoxPreference) findPreference("notifications");
		        PreferenceCategory category = (PreferenceCategory) findPreference("notifications_category");
		        category.removePreference(pref);

		        if (category.getPreferenceCount() == 0) {
		            getPreferenceScreen().removePreference(category);
		        }
		    } else {
		        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

		        // The toggle is shown only once the "pnp" key exists in the "prefs" file, whatever
		        // its value.
		        if (prefs.contains("pnp") == false) {

		            CheckBoxPreference pref = (CheckBoxPreference) findPreference("notifications");
		            PreferenceCategory category = (PreferenceCategory) findPreference("notifications_category");
		            category.removePreference(pref);

		            if (category.getPreferenceCount() == 0) {
		                getPreferenceScreen().removePreference(category);
		            }
		        }
		    }
		}

		if (AppConfig.getO7BuildType() != AppConfig.RELEASE) {

		    Logger.debug(TAG, "DEBUG BUILD, adding debug development preference category");

		    // The ad library flag picks which helper builds the provider lists; the first adds
		    // native ads, the second adds VAST and offers.
		    if (O7AdsManager.USE_O7_ADS_LIBRARY) {
		        AdsPreferenceUtil.setupProviderPreferenceList(this, AdsPreferenceUtil.GameType.UNITY, "development", 
		                AdsPreferenceUtil.ProvidersList.BANNERS, 
		                AdsPreferenceUtil.ProvidersList.INTERSTITIALS,
		                AdsPreferenceUtil.ProvidersList.REWARDED_INTERSTITIALS,
		                AdsPreferenceUtil.ProvidersList.NATIVE_ADS);
		    } else {
		        AdsDebugUiUtils.setupProviderPreferenceList(this, AdsDebugUiUtils.GameType.UNITY, "development", 
		                AdsDebugUiUtils.ProvidersList.BANNERS, 
		                AdsDebugUiUtils.ProvidersList.INTERSTITIALS, 
		                AdsDebugUiUtils.ProvidersList.REWARDED_INTERSTITIALS, 
		                AdsDebugUiUtils.ProvidersList.VAST, 
		                AdsDebugUiUtils.ProvidersList.OFFERS);
		    }

		} else {

		    Logger.debug(TAG, "RELEASE BUILD, removing debug development preference category");

		    PreferenceCategory category = (PreferenceCategory) findPreference("development");
		    // Release builds get no development category at all.
		    getPreferenceScreen().removePreference(category);
		}

		Preference debugInfo = findPreference("debugInfo");
		if (debugInfo != null) {
            // Prefixes the XML summary with container debug info and appends the purchase flag.
            String summary = "Is AdManager being used: true"
                    + "\n" + FunNetworks.getContainerDebugInfo(this) + "\n" + debugInfo.getSummary()
                    + "\nis purchased: " + FunNetworks.getIapu();
            debugInfo.setSummary(summary);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (refreshOffers) {
			refreshOffers = false;
			Offers.init(getApplicationContext());
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
		String key = preference.getKey();
		// The method returns true after every click, so every key, including unknown ones, counts
		// as handled.
		switch (key) {
			case "exception":
				// Clicking this crashes the app with a test RuntimeException.
				throw new RuntimeException("Test exception - IGNORE THIS");
			case "consume":
				Logger.debug("preferences", "Consume the non-consumable!");
				if (EngineApplication.nativeActivity == null) {
					// consumeDebug needs the native activity's purchase manager, so a missing
					// native activity throws instead.
					throw new IllegalStateException("EngineApplication.nativeActivity is null / ok because it's just used for debug");
				}
				EngineApplication.nativeActivity.getPurchaseManagerWrapper().consumeDebug();
				break;
			case "notifications":
			{
			    // The checkbox already holds its new state here, so checked means register with
			    // PushHandler.
			    if (((CheckBoxPreference) preference).isChecked()) {
                    PushHandler.register(this);
                } else {
                    PushHandler.unregister(this);
                }
			}
			break;
			case PREF_USE_DEV_BACKEND:
			{
				boolean newSetting = ((CheckBoxPreference) preference).isChecked();
				File src = FunNetworks.getDevBackendMarker();
				// While the dev backend marker file exists, unchecking is undone: the box is
				// re-checked, a warning is logged, a toast is shown, and nothing is saved. Any
				// other change is stored through setDevelServerEnabled.
				if (!newSetting && src.exists()) {
					((CheckBoxPreference) findPreference(PREF_USE_DEV_BACKEND)).setChecked(true);
					Logger.warning(TAG, "Development server file marker '%s' exists -> overriding settings", src.getPath());
					Util.postOnMainThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Devel BE file exist -> overriding - using devel BE", Toast.LENGTH_LONG).show();
						}
					});
				} else {
					FunNetworks.setDevelServerEnabled(this, newSetting);
				}
			}
			break;
		case "clearData":
			break;
		}

		return true;
	}

}
