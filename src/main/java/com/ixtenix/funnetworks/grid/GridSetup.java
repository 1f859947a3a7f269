/*
 * Keeps grid state in the "prefs" shared preferences, decides when fresh grid data must be
 * fetched, and loads the grid button image. The constructor registers itself as the static
 * instance read by gridDownloadRunning. It also wipes stored grid data when the saved data version
 * differs from the app's version code. checkGrid chooses between a checker that downloads and one
 * that does not, using the time since the last download, the refresh reason and whether the device
 * just moved to Wi-Fi. A synchronized download counter keeps a second check from starting while a
 * download runs. showGridButton picks the button image for the current grid page, loads or
 * downloads it, falls back to any cached button file, then updates the view and notifies the ready
 * callback on the UI thread.
 */
package com.ixtenix.funnetworks.grid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;

import org.json.JSONArray;

public class GridSetup {

    private static GridSetup instance;

    protected GridChecker checker;

    protected SharedPreferences settings;

    protected GridManager gridManager;

    private Drawable gridButton;

    private boolean canShowGridButton = false;

    private String gridButtonPath;

    private int nDownloads;

    public GridSetup(GridManager gridManager) {
        // The static field always points at the most recently built instance, which is what
        // gridDownloadRunning reports on.
        instance = this;
        this.gridManager = gridManager;
        settings = this.gridManager.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        int dataVersion = settings.getInt("gridDataVersion", 1);
        // Clearing happens only when a download has already happened and the stored version
        // differs from the app version code; a missing version counts as 1.
        if (settings.getLong("lastGridDownload", 0) != 0 && dataVersion != Util.getVersionCode(this.gridManager.activity)) {
            Logger.debug("Grid", "Old Grid data version %s detected. Clearing...", dataVersion);
            // Push re-registration is requested only when the "bsb_pid" key is absent.
            if (!gridManager.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("bsb_pid")) {
                PushNotifications.reRegister(gridManager.activity, true);
            }
            clearGrid();
        }
    }

    public void clearGrid() {
        SharedPreferences.Editor editor = settings.edit();
        if (settings.contains("updateUrl")) {
            editor.remove("updateUrl");
        }
        editor.putBoolean("shown", true);
        // Resetting lastGridDownload to 0 makes checkGrid treat the next call like a first start,
        // and makes getShowGridBtnName return null.
        editor.putLong("lastGridDownload", 0);
        editor.putLong("videoGalleryTs", 0);
        editor.remove("gts");
        editor.apply();

        Util.removeData(gridManager.activity, "gridData");
        Util.removeData(gridManager.activity, "jsonResponseUnity");
    }

    public String getShowGridBtnName() {
        long lastDownload = settings.getLong("lastGridDownload", 0);
        if (lastDownload == 0) return null;
        String buttonName = null;
        if (settings.contains("buttons")) try {
            JSONArray buttons = new JSONArray(settings.getString("buttons", null));
            // The stored page is 0-based and i is 1-based, wrapping past the end of the list.
            // Example: 3 buttons with gridPage 4 gives i = 5, then (5-1)%3+1 = 2, so index 1 is
            // used. An empty array divides by zero; the exception is caught and null is returned.
            int i = settings.getInt("gridPage", 0) + 1;
            if (i > buttons.length()) i = (i - 1) % buttons.length() + 1;
            buttonName = buttons.getString(i - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (buttonName != null)
            buttonName = buttonName.replace("60.png", gridManager.activity.getString(R.string.grid_button_size) + ".png");
        return buttonName;
    }

    public void showGridButton() {
        try {
            String buttonName = getShowGridBtnName();
            URL buttonUrl = null;
            if (buttonName != null) {
                buttonUrl = new URL(buttonName);
            }
            if (buttonName != null) {
                // Tries the cached image first, then downloads it. With no download, it uses the
                // first file in the files directory whose name starts with "F_button".
                gridButton = Util.loadImage(gridManager.activity, buttonUrl);

                if (gridButton == null) {
                    if (Util.downloadToFile(gridManager.activity, buttonUrl) != null) {
                        gridButton = Util.loadImage(gridManager.activity, buttonUrl);
                    } else {
                        // No internet, search for any image.

                        File[] files = gridManager.activity.getFilesDir().listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String s) {
                                return s.startsWith("F_button");
                            }
                        });

                        if (files != null && files.length > 0) {
                            buttonUrl = Util.createURL(files[0].getName());
                            gridButton = Util.loadImage(gridManager.activity, buttonUrl);
                        }
                    }
                }
            }

            // Final copies are needed by the anonymous Runnable below.
            final URL loadedButtonUrl = buttonUrl;
            final ImageView btn = (ImageView) gridManager.activity.findViewById(gridManager.gridButtonId);
            gridManager.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (btn != null)
                        btn.setImageDrawable(gridButton);
                    // The callback runs even when no image was loaded; in that case
                    // canShowGridButton is false and the path is null.
                    canShowGridButton = GridSetup.this.gridButton != null;
                    gridButtonPath = canShowGridButton && loadedButtonUrl != null ?
                            gridManager.activity.getFileStreamPath(Util.createFileName(loadedButtonUrl)).getAbsolutePath() : null;
                    GridManager.OnGridReadyCallback gridReadyCallback = gridManager.getOnGridReadyCallback();
                    if (gridReadyCallback != null) {
                        gridReadyCallback.onGridReady();
                    }
                }
            });
        } catch (Exception e) {
            // Any exception, such as a malformed button URL, is logged and skips the UI update, so
            // the ready callback is not called.
            Logger.warning(GridManager.TAG, e.getMessage(), e);
        }
    }

    public synchronized void checkGrid(String source, GridRefreshReason reason) {
        // If there is already a download running don't proceed.
        if (downloadRunning()) return;

        // If we are already checking Grid don't continue.
        if (checker != null) return;

        long lastDownload = settings.getLong("lastGridDownload", 0);
        boolean lastWasWifi = settings.getBoolean("lastConnectivityWasWifi", true);
        // The interval is 24 hours for build types above DEVEL, otherwise the debug interval from
        // GridManager.
        long gridCheckInterval = AppConfig.getO7BuildType() > AppConfig.DEVEL ? 24 * 60 * 60 * 1000 : GridManager.gridCheckIntervalMillisDebug;

        // true only when the "shown" flag is set, the last recorded connection was not Wi-Fi and
        // the device is on Wi-Fi now.
        boolean switchToWifi = settings.getBoolean("shown", true) && !lastWasWifi && Util.isWifi(gridManager.activity);
        long nextGridTimestamp = lastDownload + gridCheckInterval;
        // A stored nextGridTs overrides the computed deadline; a value that does not parse keeps
        // the computed one.
        String nextGridTs = settings.getString("nextGridTs", nextGridTimestamp + "");
        Logger.debug("Grid", "nextGridTs = %s", nextGridTs);
        try {
            nextGridTimestamp = Long.parseLong(nextGridTs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 1. If we are past the 24h period since the previous download load data from fresh Grid.
        // 2. If this is the first ever app start.
        if (
                System.currentTimeMillis() < Math.min(nextGridTimestamp, (lastDownload + gridCheckInterval)) &&
                        reason == GridRefreshReason.NONE &&
                        !switchToWifi && lastDownload != 0) {
            checker = new GridChecker(this, false, source, GridRefreshReason.NONE);
        } else {
            checker = new GridChecker(this, true, source, reason);
            // The download is counted before start, so downloadRunning reports it at once. A
            // matching downloadFinished must follow, or every later checkGrid returns at its first
            // line.
            downloadStarted();
        }
        checker.start();
    }

    /**
     * These counter methods share the instance lock with checkGrid.
     */
    public synchronized void downloadStarted() {
        Logger.debug("==1050==", "downloadStarted");
        nDownloads++;
    }

    public synchronized void downloadFinished() {
        Logger.debug("==1050==", "downloadFinished");
        nDownloads--;
    }

    public synchronized boolean downloadRunning() {
        boolean r = nDownloads > 0;
        Logger.debug("==1050==", "downloadRunning = %s", r);
        return r;
    }

    /**
     * Returns false until a GridSetup has been constructed.
     */
    public static boolean gridDownloadRunning() {
        return instance != null && instance.downloadRunning();
    }

    public boolean isCanShowGridButton() {
        // Needs both a loaded button image and a grid HTML URL from GridManager.
        return canShowGridButton && GridManager.getGridHtmlUrl(gridManager.activity) != null;
    }

    public Drawable getGridButtonDrawable() {
        return gridButton;
    }

    public String getGridButtonPath() {
        return gridButtonPath;
    }
}
