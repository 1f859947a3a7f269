/*
 * Holds consent settings parsed from JSON with short keys, kept as one process-wide instance.
 * getInstance builds that instance lazily from a JSON string in private shared preferences. When
 * nothing is stored or the string fails to parse, it falls back to an empty default instance.
 * onReceiveNewGrid parses freshly received grid JSON, swaps it in as the instance and stores the
 * raw JSON, so a later getInstance in a new process reads the same data. The getters only expose
 * the parsed values, and the valid period is converted from days to milliseconds on the way out.
 */
package com.ixtenix.funnetworks.grid;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONObject;

public class ConsentGrid {
    private static final String TAG = "ConsentGrid";

    final static String MAIN_GRID_TAG = "iGC";
    private final static String SHARED_PREFERENCES_NAME = "consent_preferences";
    private final static String SHARED_PREF_GRID = "grid";

    /**
     * volatile lets the unlocked check in getInstance see an instance that was fully built by
     * another thread.
     */
    private static volatile ConsentGrid singleton = null;

    @JsonProperty("cR")
    private boolean consentRequired = false;

    @JsonProperty("cFANs")
    private List<GridConsentDto> gridConsents = new ArrayList<GridConsentDto>();

    @JsonProperty("fCBD")
    private long consentBaseTime = -1;

    /**
     * Defaults to 364 days; getConsentValidPeriod converts it to milliseconds.
     */
    @JsonProperty("cVIDs")
    private long consentValidPeriodInDays = 364L;

    /**
     * Gets the singleton instance of ConsentGrid if there is one available (was read from storage or was saved earlier)
     * If no ConsentGrid was available or found create an empty instance and return it.
     *
     * @param context to use to read stored grid
     * @return initialized ConsentGrid instance, never null
     */
    public static ConsentGrid getInstance(@NonNull Context context) {
        // The unlocked check is the fast path once the instance exists. The second check inside
        // the lock covers a thread that set the instance while this one waited.
        if (ConsentGrid.singleton == null) {
            synchronized (ConsentGrid.class) {
                if (ConsentGrid.singleton == null) {
                    ConsentGrid readGrid;

                    SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                    String gridJsonStored = sharedPreferences.getString(SHARED_PREF_GRID, null);
                    if (gridJsonStored != null) {
                        try {
                            readGrid = Util.JSONStringToObj(gridJsonStored, ConsentGrid.class);
                        } catch (IOException e) {
                            // A parse failure is logged and handled like having no stored grid, so
                            // a default instance is used; the bad string stays in preferences.
                            Logger.warning(TAG, "Unable to parse stored consent grid: %s", gridJsonStored, e);
                            readGrid = null;
                        }
                    } else {
                        readGrid = null;
                    }

                    if (readGrid != null) {
                        singleton = readGrid;
                    } else {
                        singleton = new ConsentGrid();
                    }
                }
            }
        }
        return ConsentGrid.singleton;
    }


    /**
     * Parsing happens before any state changes, so invalid or null JSON leaves the current
     * instance and the stored copy untouched.
     */
    static void onReceiveNewGrid(@NonNull JSONObject gridObject, @NonNull Context context) {
        Logger.verbose(TAG, "Received new grid data: \"%s\"", gridObject);

        try {
            ConsentGrid newGrid = Util.JSONStringToObj(gridObject.toString(), ConsentGrid.class);
            if (newGrid == null) {
                Logger.warning(TAG, "Received null config, skipping");
                return;
            }

            // Takes the same lock as getInstance, so this replacement cannot interleave with a
            // lazy load that is in progress.
            synchronized (ConsentGrid.class) {
                ConsentGrid.singleton = newGrid;
            }

            // Write new grid to storage
            final String gridString = gridObject.toString();
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // The original JSON text is stored rather than a re-serialization, and apply() writes
            // it asynchronously.
            sharedPreferences.edit().putString(SHARED_PREF_GRID, gridString).apply();
        } catch (IOException e) {
            Logger.warning(TAG, "Unable to update ConsentGrid from Grid: \"%s\"", gridObject, e);
        }
    }

    public boolean isConsentRequired() {
        return consentRequired;
    }

    public List<GridConsentDto> getGridConsents() {
        return gridConsents;
    }

    public long getConsentValidPeriod() {
        // Valid period is stored in days, but is returned as a duration in milliseconds
        return consentValidPeriodInDays * 24L * 60L * 60L * 1000L;
    }

    public long getConsentBaseTime() {
        return consentBaseTime;
    }
}
