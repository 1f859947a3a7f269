/*
 * Holds the latest grid JSON with its timestamp and tells registered listeners when new grid data
 * arrives. Setup needs setContext and setGridDataEventReporter, then init, which opens the
 * preferences and runs the app-update check, which may call the reporter. onGridReady reads the
 * stored grid string. onGridLoad then checks its gts timestamp against the last one saved, stores
 * the data, reports the outcome and notifies the callbacks. Preferences keep the last app version
 * and the last grid time across launches.
 */
package com.ixtenix.promo.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * News grid data proxy.
 */
public class NewsGridDataProxy {

    protected final String TAG = getClass().getSimpleName();
    protected final String LAST_APP_VERSION_PREF_KEY = "NewsGridDataProxy.App.LastVersion";
    protected final String LAST_GRID_TIME_PREF_KEY = "NewsGridDataProxy.Grid.LastTime";

    private final List<OnDataLoad> callbacks = new ArrayList<>();

    private JSONObject data;
    private Date dataTime;
    private boolean isFreshData;
    private boolean isAppUpdate;
    private SharedPreferences prefs;
    private Context context;
    private GridDataEventReporter gridDataEventReporter;

    public void init() {

        Logger.debug(TAG, "init");

        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        isAppUpdate = checkAndHandleAppUpdate();
    }

    protected boolean checkAndHandleAppUpdate() {
        // A stored value of -1 means no version has been saved yet, and currentVersion stays 0 if
        // the package lookup fails. For example, stored 3 with installed 4 clears the saved grid
        // time, stores 4, reports 4 and returns true. Stored 4 with installed 4 returns false
        // without touching preferences.
        int lastVersion = prefs.getInt(LAST_APP_VERSION_PREF_KEY, -1);
        PackageManager packageManager = context.getPackageManager();
        int currentVersion = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            currentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Package not found: %s", e);
        }
        if (lastVersion >= currentVersion) {
            return false;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(LAST_GRID_TIME_PREF_KEY);
        prefsEditor.putInt(LAST_APP_VERSION_PREF_KEY, currentVersion);
        prefsEditor.apply();
        // On a first launch the version is saved, but it is not counted as an update and nothing
        // is reported.
        if (lastVersion == -1) {
            return false;
        }
        Logger.debug(TAG, "App updated from version: '%d' to '%d'", lastVersion, currentVersion);
        gridDataEventReporter.onAppUpdate(String.valueOf(currentVersion));
        return true;
    }

    protected void onGridLoad(JSONObject data) {

        // optLong yields 0 when gts is absent or not numeric, and 0 counts as missing: the data is
        // cleared and no callback is notified.
        long timestamp = data.optLong("gts", 0l);

        if (timestamp == 0) {
            Logger.warning(TAG, "Grid timestamp (gts) is missing");
            gridDataEventReporter.onMissingDataTimestampError();
            clearData();
            return;
        }

        Date newGridDate;
        try {
            newGridDate = new Date(timestamp);
        } catch (Exception e) {
            Logger.warning(TAG, "Grid timestamp (gts) is not valid: '%s'", timestamp, e);
            gridDataEventReporter.onMissingDataTimestampError();
            clearData();
            return;
        }

        // With no stored time this is the epoch, so any positive gts counts as newer. An older
        // grid is only reported, not rejected: it is still kept, and its time overwrites the saved
        // one.
        Date lastGridDate = new Date(prefs.getLong(LAST_GRID_TIME_PREF_KEY, 0));
        if (lastGridDate.after(newGridDate)) {
            Logger.warning(TAG, "New grid is older than old: '%s' > '%s'", lastGridDate, newGridDate);
            gridDataEventReporter.onOlderDataError(lastGridDate);
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong(LAST_GRID_TIME_PREF_KEY, newGridDate.getTime());
        prefsEditor.apply();

        this.data = data;
        this.dataTime = newGridDate;
        // Data is fresh only when strictly newer. Saved 1000 with new 2000 gives true, equal times
        // give false, and an older grid gives false after the older-data report.
        this.isFreshData = newGridDate.after(lastGridDate);
        this.gridDataEventReporter.onDataOk(isFreshData);
        callOnDataLoad();
    }

    public JSONObject loadGridJson() {
        try {
            // This returns null both when nothing is stored under jsonResponse and when the stored
            // text is not valid JSON, and onGridReady then does nothing.
            String gridJsonString = Util.retrieveData(context, "jsonResponse");
            if (gridJsonString != null) {
                return new JSONObject(gridJsonString);
            }
        } catch (JSONException e) {
            Logger.warning(TAG, "loadGridJson exception", e);
        }
        return null;
    }

    public void onGridReady() {
        JSONObject gridData = loadGridJson();
        if (gridData != null) {
            onGridLoad(gridData);
        }
    }

    public void updateNewsTimestamp(Date date) {
        // This writes a separate timestamp key in the same prefs file. Since only init assigns
        // prefs, this must run after init.
        prefs.edit().putLong("timestamp", date.getTime()).apply();
    }

    protected void clearData() {
        this.data = null;
        // dataTime becomes the epoch rather than null, so getDataTime still returns a Date after a
        // rejected load.
        this.dataTime = new Date(0l);
        this.isFreshData = false;
    }

    public void clearPrefs() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(LAST_APP_VERSION_PREF_KEY);
        prefsEditor.remove(LAST_GRID_TIME_PREF_KEY);
        prefsEditor.apply();
    }

    //---------- Getters/setters: ------------ //

    public boolean isAppUpdate() {
        return isAppUpdate;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public Date getDataTime() {
        return dataTime;
    }

    public boolean isFreshData() {
        return isFreshData;
    }

    public void setGridDataEventReporter(GridDataEventReporter gridDataEventReporter) {
        this.gridDataEventReporter = gridDataEventReporter;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    //---------- Callbacks: ------------ //

    public void addOnDataLoadCallback(OnDataLoad callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeNewsDataParserCallback(OnDataLoad callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    private void callOnDataLoad() {
        // The callbacks are copied under the lock and run outside it. A listener can therefore add
        // or remove callbacks inside onDataLoad without a ConcurrentModificationException, and
        // other threads are not blocked while listeners run.
        List<OnDataLoad> onDataLoadCallbacks = new ArrayList<>();

        synchronized (callbacks) {
            onDataLoadCallbacks.addAll(this.callbacks);
        }

        for (OnDataLoad onDataLoadCallback : onDataLoadCallbacks) {
            onDataLoadCallback.onDataLoad(data, dataTime, isFreshData);
        }
    }
}
