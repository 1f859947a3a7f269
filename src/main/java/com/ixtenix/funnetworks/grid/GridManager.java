package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the grid (the app's settings from the backend), stores it where the app reads it and
 * hands its sections on. The stored grid is "jsonResponse" (the JSON object), "jsonResponseUnity"
 * (the text as received) and its top-level values in the grid preferences; the grid button, the
 * next check time, the video gallery's redirect and the display obstructions also go to the
 * "prefs" file.
 */
public class GridManager {

	public static final String TAG = GridManager.class.getSimpleName();

	/** Builds other than release check the grid this often instead of once a day. */
	public static long gridCheckIntervalMillisDebug = 5 * 60 * 1000;

	/** A failed download is tried again after this long. */
	static final long RETRY_DELAY_MILLIS = 60 * 1000;

	private static final String GRID_PATH = "/rest/grid/";

	/** The grid's display obstructions (cut-outs) section, in DisplayObstructionsInfoRemoteConfig's format. */
	private static final String DISPLAY_OBSTRUCTIONS_TAG = "dOC";

	public interface OnGridReadyCallback {
		void onGridReady();
	}

	public interface AdProvidersCallback {
		void setupAdProviders(String deviceId, boolean overrideTestMode);
	}

	public final Activity activity;

	public final int gridButtonId;

	public GridSetup gridSetup;

	private final String marketGridString;

	private final BigQueryTracker bigQueryTracker;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private OnGridReadyCallback onGridReadyCallback;

	private AdProvidersCallback adProvidersCallback;

	public GridManager(Activity activity, int gridButtonId, String marketGridString, BigQueryTracker bigQueryTracker) {
		this.activity = activity;
		this.gridButtonId = gridButtonId;
		this.marketGridString = marketGridString;
		this.bigQueryTracker = bigQueryTracker;
		gridSetup = new GridSetup(this);
	}

	public void gridCheck(GridRefreshReason reason) {
		gridSetup.checkGrid(TAG, reason);
	}

	/**
	 * Downloads and stores the grid; on failure nothing is stored and a check is scheduled.
	 */
	boolean downloadGrid(String source, GridRefreshReason reason) {
		// marketGridString follows the platform path with no separator, so any separator must be
		// part of the string itself.
		String url = FunNetworks.getBaseUrl(activity) + GRID_PATH + FunNetworks.getPlatformUrlPath() + marketGridString + "/"
				+ RESTClient.getCommonQueryParams(activity, Signature.getSignatureMagic(SignatureType.PLAYER_ID, activity));
		Logger.debug(TAG, "Downloading grid, source = %s, reason = %s", source, reason);
		JSONObject grid;
		String response;
		try {
			response = RESTClient.getString(url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(),
					new StringBuilder(), false, null, true);
			grid = new JSONObject(response);
		} catch (Exception e) {
			Logger.warning(TAG, "Grid download failed, next check in %s ms", RETRY_DELAY_MILLIS, e);
			// This runs on the checker thread, so the retry is posted to the main looper. NONE
			// means it downloads only if a grid is then due.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					gridCheck(GridRefreshReason.NONE);
				}
			}, RETRY_DELAY_MILLIS);
			return false;
		}
		// Stored before onNewGrid, so the sections handed on can read the new preferences.
		storeGrid(grid, response);
		onNewGrid(grid);
		return true;
	}

	private void storeGrid(JSONObject grid, String response) {
		Util.storeData(activity, "jsonResponse", grid.toString());
		Util.storeData(activity, "jsonResponseUnity", response);

		// clear() removes keys the new grid lacks; an editor applies the clear before its puts,
		// whatever the call order.
		SharedPreferences.Editor gridPrefs = Util.getGridSharedPreferences(activity).edit().clear();
		for (Iterator<String> keys = grid.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object value = grid.opt(key);
			// Integers and longs are both stored as long and must be read with getLong; getInt
			// would throw ClassCastException. Doubles, nested objects and arrays are stored as
			// their text.
			if (value instanceof Boolean) {
				gridPrefs.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer || value instanceof Long) {
				gridPrefs.putLong(key, ((Number) value).longValue());
			} else {
				gridPrefs.putString(key, value.toString());
			}
		}
		gridPrefs.apply();

		SharedPreferences.Editor prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		prefs.putLong("lastGridDownload", System.currentTimeMillis());
		// Records the app version code that downloaded this grid.
		prefs.putInt("gridDataVersion", Util.getVersionCode(activity));
		prefs.putBoolean("lastConnectivityWasWifi", Util.isWifi(activity));
		// 0 when the grid has no "gts".
		prefs.putLong("gts", grid.optLong("gts", 0));
		JSONArray buttons = grid.optJSONArray("buttons");
		if (buttons != null) {
			prefs.putString("buttons", buttons.toString());
		} else {
			// Removed when absent, so a value from an older grid does not linger; the same holds
			// below.
			prefs.remove("buttons");
		}
		if (grid.has("nextGridTs")) {
			prefs.putString("nextGridTs", grid.optString("nextGridTs"));
		} else {
			prefs.remove("nextGridTs");
		}
		for (String key : new String[] {"videoGalleryRedirectUrl", "vGRUCS"}) {
			if (grid.has(key)) {
				prefs.putString(key, grid.optString(key));
			} else {
				prefs.remove(key);
			}
		}
		JSONObject displayObstructions = grid.optJSONObject(DISPLAY_OBSTRUCTIONS_TAG);
		if (displayObstructions != null) {
			prefs.putString(DisplayObstructionsHelper.PREFS_DISPLAY_OBSTRUCTIONS_INFO_CONFIG_JSON, displayObstructions.toString());
		} else {
			prefs.remove(DisplayObstructionsHelper.PREFS_DISPLAY_OBSTRUCTIONS_INFO_CONFIG_JSON);
		}
		// Defaults to true when the grid does not say.
		prefs.putBoolean("gridCloseAfterClick", grid.optBoolean("gridCloseAfterClick", true));
		prefs.apply();
	}

	private void onNewGrid(JSONObject grid) {
		// Only when the grid carries a consent section. ConsentGrid takes it before ConsentTool is
		// told.
		JSONObject consentSection = grid.optJSONObject(ConsentGrid.MAIN_GRID_TAG);
		if (consentSection != null) {
			ConsentGrid.onReceiveNewGrid(consentSection, activity);
			ConsentTool.getInstance(activity).onReceiveNewGrid();
		}
		// Verified only once the age gate has been used.
		if (AgeGateInfo.getAgeGateState(activity) != AgeGateState.AGE_GATE_NEVER_USED) {
			new AgeGateInfo(activity).verifyAgeGateStateFromGrid(activity, bigQueryTracker);
		}
		JSONObject displayObstructions = grid.optJSONObject(DISPLAY_OBSTRUCTIONS_TAG);
		if (displayObstructions != null) {
			DisplayObstructionsHelper.initDisplayObstructionsOnRemoteConfigChange(activity, displayObstructions.toString());
		}
		// Told last, after every section has been handed on.
		bigQueryTracker.onGridLoad();
	}

	/**
	 * Once a grid is stored, the ad providers are set up from it.
	 */
	void handOnAdProviders() {
		// Reads the stored grid, so providers are set up even when this check did not download.
		String stored = Util.retrieveData(activity, "jsonResponse");
		// Nothing happens without a callback or before any grid was stored.
		if (adProvidersCallback == null || stored == null) {
			return;
		}
		boolean overrideTestMode = false;
		try {
			// An unreadable stored grid leaves test mode unchanged (false).
			overrideTestMode = new JSONObject(stored).optBoolean("overrideTestMode", false);
		} catch (Exception e) {
			Logger.warning(TAG, "Unable to read the stored grid", e);
		}
		adProvidersCallback.setupAdProviders(FunNetworks.getUDID(), overrideTestMode);
	}

	public void setOnGridReadyCallback(OnGridReadyCallback onGridReadyCallback) {
		this.onGridReadyCallback = onGridReadyCallback;
	}

	public OnGridReadyCallback getOnGridReadyCallback() {
		return onGridReadyCallback;
	}

	public void setAdProvidersCallback(AdProvidersCallback adProvidersCallback) {
		this.adProvidersCallback = adProvidersCallback;
	}

	/**
	 * The grid page's address ("gridHtmlUrl" of the grid), null without a grid.
	 */
	public static String getGridHtmlUrl(Context context) {
		return Util.getGridSharedPreferences(context).getString("gridHtmlUrl", null);
	}

	/**
	 * Whether the grid page is to open for free at the next start.
	 */
	public static void showFreeGridAtStartup(Activity activity, boolean show) {
		activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("showFreeGridAtStartup", show).apply();
	}

	/**
	 * SHA-1 of the user id, sent where the id itself is not.
	 */
	public static String getUdidHash(Context context) {
		// Hex-encoded SHA-1 digest of the UDID.
		return Util.SHA1(Util.getUDID(context, true));
	}

	/**
	 * The time ("gts") of the grid last received, 0 without one.
	 */
	public static long getGts(Context context) {
		// 0 until a grid has been stored.
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("gts", 0);
	}
}
