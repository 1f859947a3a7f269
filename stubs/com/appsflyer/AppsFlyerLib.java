package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK (install attribution; not served). It keeps and logs what our
 * code hands it: the additional data, whether tracking was started or the device
 * excluded, and the events. There is no attribution server, so starting reports a conversion
 * failure to the listener.
 */
public class AppsFlyerLib {

	private static final String TAG = "AppsFlyerLib";
	private static AppsFlyerLib instance;

	private AppsFlyerConversionListener conversionListener;
	private Map<String, Object> additionalData = new HashMap<>();
	private boolean tracking;
	private boolean deviceTrackingDisabled;
	private final List<String> events = new ArrayList<>();

	public static synchronized AppsFlyerLib getInstance() {
		if (instance == null) {
			instance = new AppsFlyerLib();
		}
		return instance;
	}

	public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
		this.conversionListener = conversionListener;
		Log.i(TAG, "init " + devKey);
		return this;
	}

	public synchronized void setAdditionalData(HashMap<String, Object> data) {
		additionalData = new HashMap<>(data);
		Log.i(TAG, "additional data " + data);
	}

	/**
	 * AppsFlyer's SDK delivers conversion data from its servers later; this calls the init
	 * listener's onInstallConversionFailure at once, on the caller's thread.
	 */
	public void startTracking(Application application) {
		AppsFlyerConversionListener listener;
		synchronized (this) {
			tracking = true;
			listener = conversionListener;
			Log.i(TAG, "tracking started, additional data " + additionalData);
		}
		if (listener != null) {
			listener.onInstallConversionFailure("no attribution server");
		}
	}

	/**
	 * Where AppsFlyer sends the event to its servers, this keeps only the name; the values are
	 * just logged.
	 */
	public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		events.add(eventName);
		Log.i(TAG, "event " + eventName + " " + eventValues);
	}

	public synchronized void setDebugLog(boolean debugLog) {
		Log.i(TAG, "debug log " + debugLog);
	}

	public synchronized void setDeviceTrackingDisabled(boolean disabled) {
		deviceTrackingDisabled = disabled;
		Log.i(TAG, "device tracking disabled " + disabled);
	}

	public synchronized AppsFlyerConversionListener getConversionListener() {
		return conversionListener;
	}

	public synchronized Map<String, Object> getAdditionalData() {
		return new HashMap<>(additionalData);
	}

	public synchronized boolean isTracking() {
		return tracking;
	}

	public synchronized boolean isDeviceTrackingDisabled() {
		return deviceTrackingDisabled;
	}

	public synchronized List<String> getEvents() {
		return new ArrayList<>(events);
	}
}
