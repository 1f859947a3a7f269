/*
 * Turns game-wall UI events (serving, open, impression, click, reward, dialogue, close,
 * expand/hide and video progress) into BigQuery analytics events through one static instance. init
 * must run first; until then every public method returns without doing anything. Each public
 * method maps its arguments onto positional slots (event name, gid, p1 to p5, custom data) and
 * calls reportGWEvent, which builds the event and hands it to the tracker. For item-level events,
 * prepareItemType supplies a type label and prepareItemConf supplies a JSON description.
 */
package com.ixtenix.gamewall.utils;

import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamewall.configuration.IconConfiguration;
import com.ixtenix.gamewall.configuration.UnitConfiguration;
import com.ixtenix.gamewall.data.GWBaseData;
import com.ixtenix.gamewall.data.GWExternalData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventHelper {
    private static final String TAG = "EventHelper";
    private static final String GW_GID = "gamewall";
    private static final String GW_GID_OLD = "gw";
    private static final String GW_GC = "gc";

    /**
     * Set only by init, and replaced on every init call; while it is null, every public method is
     * a no-op.
     */
    private static EventHelper instance;

    BigQueryTracker bigQueryTracker;
    Context context;

    private EventHelper(BigQueryTracker bigQueryTracker,Context context) {
        this.bigQueryTracker = bigQueryTracker;
        this.context = context;
    }

    public static void init(BigQueryTracker bigQueryTracker,Context context) {
        instance = new EventHelper(bigQueryTracker,context);
    }

    public static void onServing(UnitConfiguration unitConfig, JSONObject objectInStore) {
        if (instance == null) {
            return;
        }

        // The type is chosen in two steps: ICONS gives "icon", BANNER then overrides to "banner",
        // and any other unit type stays "native".
        String p1 = (unitConfig.getUnitType() == UnitConfiguration.UnitType.ICONS) ? "icon" : "native";
        p1 = (unitConfig.getUnitType() == UnitConfiguration.UnitType.BANNER) ? "banner" : p1;

        // The whole store object is serialized and goes into the custom data slot.
        String p5 = (objectInStore != null) ? objectInStore.toString() : null;

        instance.reportGWEvent("serving", GW_GID, p1, null, -1, -1, null, p5);
    }

    public static void onOpen() {
        if (instance == null) {
            return;
        }
        instance.reportGWEvent("open", GW_GID, null, null, -1, -1, null, null);
    }

    public static void onImpression(GWBaseData item, boolean expanded) {
        if (instance == null) {
            return;
        }

        String p0 = instance.prepareItemType(item);
        String p5 = instance.prepareItemConf(item);
        // Items shown in the expanded view report "expanded" instead of their own unit type
        // string.
        String p1 = expanded ? "expanded" : item.getUnitTypeStr();
        // The item type label goes into the P5 slot and the config JSON into custom data; a row or
        // column index of -1 is dropped by the sentinel check in reportGWEvent.
        instance.reportGWEvent("impression", GW_GID, p1, item.getAppId(), item.getRowIdx(), item.getColIdx(), p0, p5);

    }

    public static void onClick(GWBaseData item, boolean expanded) {
        if (instance == null) {
            return;
        }

        String p0 = instance.prepareItemType(item);
        String p5 = instance.prepareItemConf(item);
        String p1 = expanded ? "expanded" : item.getUnitTypeStr();
        instance.reportGWEvent("click", GW_GID, p1, item.getAppId(), item.getRowIdx(), item.getColIdx(), p0, p5);
    }

    public static void onRewardEvent(String eventName, int coins) {
        if (instance == null) {
            return;
        }

        // Only the exact name "reward-gw" uses gid "gc"; every other reward name is filed under
        // "gw". The coin count goes into P3, so a count of -1 would be left out.
        String gid = eventName.equals("reward-gw") ? GW_GC : GW_GID_OLD;
        instance.reportGWEvent(eventName, gid, "gC", "free", coins, -1, null, null);
    }

    public static void onDialogWithId(String dialogId, GWBaseData item) {
        if (instance == null) {
            return;
        }

        String p0 = instance.prepareItemType(item);
        String p5 = instance.prepareItemConf(item);
        instance.reportGWEvent("dialogue", GW_GID, dialogId, item.getAppId(), item.getRowIdx(), item.getColIdx(), p0, p5);
    }

    public static void onClose(String place) {
        if (instance == null) {
            return;
        }
        instance.reportGWEvent("close", GW_GID, null, null, -1, -1, place, null);
    }

    public static void onExpand(final IconConfiguration iConf, List<GWBaseData> items) {
        if (instance == null) {
            return;
        }
        // A null or empty list sends no event at all.
        if (items == null || items.size() == 0) {
            return;
        }
        JSONArray apps = new JSONArray();
        for (GWBaseData item : items) {
            apps.put(item.getAppId());
        }
        // The app ids are serialized as a JSON array, for example ["a","b"], into the P5 slot, and
        // the row index of the icon configuration goes into P3.
        instance.reportGWEvent("expand", GW_GID, null, iConf.getId(), iConf.getRowIdx(), -1, apps.toString(), null);
    }

    public static void onHideExpand(final IconConfiguration iConf, String place) {
        if (instance == null) {
            return;
        }

        instance.reportGWEvent("hide", GW_GID, null, iConf.getId(), iConf.getRowIdx(), -1, place, null);
    }

    public static void onHideExpand(GWBaseData item) {
        if (instance == null) {
            return;
        }

        // Mini-game items report place "minigame"; every other item type reports "CP".
        String place = (item.getType() == GWBaseData.ItemType.MINI_GAME) ? "minigame" : "CP";
        instance.reportGWEvent("hide", GW_GID, null, item.getUnitId(), item.getRowIdx(), -1, place, null);
    }

    public static void onVideoStarted(String adId) {
        if (instance == null) {
            return;
        }
        instance.reportGWEvent("video-started", GW_GID, null, adId, -1, -1, null, null);
    }

    public static void onVideoCompleted(String adId) {
        if (instance == null) {
            return;
        }
        instance.reportGWEvent("video-completed", GW_GID, null, adId, -1, -1, null, null);
    }

    public static void onVideoPaused(String adId, int videoPercent) {
        if (instance == null) {
            return;
        }
        // The percentage is clamped to 0..100 (130 becomes 100, -5 becomes 0), so it can never hit
        // the -1 sentinel and is always recorded.
        videoPercent = Math.max(0, Math.min(videoPercent, 100));
        instance.reportGWEvent("video-paused", GW_GID, null, adId, videoPercent, -1, null, null);
    }

    public static void onVideoResumed(String adId, int videoPercent) {
        if (instance == null) {
            return;
        }
        videoPercent = Math.max(0, Math.min(videoPercent, 100));
        instance.reportGWEvent("video-resumed", GW_GID, null, adId, videoPercent, -1, null, null);
    }

    /**
     * The value -1 marks an absent numeric field and null marks an absent string; absent fields
     * are not set on the builder.
     */
    private void reportGWEvent(String p0, String gid, String p1, String p2, long p3, long p4, String p5, String customData) {

        // If disabled, return
        if (bigQueryTracker == null) {
            return;
        }

        Logger.debug(TAG, "reportGWEvent " + p0);
        // Any exception from building or adding the event is only logged, so analytics failures
        // never reach the UI caller.
        try {
            BigQueryEvent.Builder event = new BigQueryEvent.Builder(gid, p0);
            if (p1 != null) {
                event.setP1(p1);
            }
            if (p2 != null) {
                event.setP2(p2);
            }
            if (p3 != -1) {
                event.setP3(p3);
            }
            if (p4 != -1) {
                event.setP4(p4);
            }
            if (p5 != null) {
                event.setP5(p5);
            }
            if (customData != null) {
                event.setCustomData(customData);
            }

            // The event is built with the context captured at init.
            bigQueryTracker.addEvent(event.build(context));
            Logger.debug(TAG, "reportGWEvent " + p0 + " successful");

        } catch (Exception e) {
            Logger.debug(TAG, "reportGWEvent failed " + p0);
        }
    }

    private String prepareItemType(final GWBaseData item) {
        String cpType;
        // CP and APP both map to "CP", AD maps to "bee7", and NATIVE_AD or any other type falls
        // through to "native".
        switch (item.getType()) {
            case CP:
                cpType = "CP";
                break;
            case APP:
                cpType = "CP";
                break;
            case MINI_GAME:
                cpType = "minigame";
                break;
            case AD:
                cpType = "bee7";
                break;
            default:
                cpType = "native";
        }

        return cpType;
    }

    private String prepareItemConf(final GWBaseData item) {
        // Only non-null fields are added, so an item with none of them yields "{}". If a put
        // throws, the fields added so far are still returned.
        JSONObject cpConfig = new JSONObject();
        try {
            if (item.getUnitId() != null) {
                cpConfig.put("categoryId", item.getUnitId());
            }
            if (item.getUnitTitle() != null) {
                cpConfig.put("categoryTitle", item.getUnitTitle());
            }
            if (item.getFlagTag() != null) {
                cpConfig.put("tag", item.getFlagTag());
            }
            if (item.getName() != null) {
                cpConfig.put("title", item.getName());
            }
            if (item.getType() == GWBaseData.ItemType.CP || item.getType() == GWBaseData.ItemType.APP) {
                cpConfig.put("cpOfferType", item.isInstalled() ? "play" : "install");
            }
            // The short-circuit test on NATIVE_AD guarantees the cast to GWExternalData runs only
            // for that type, and the description is then recorded as providerId.
            if (item.getType() == GWBaseData.ItemType.NATIVE_AD && ((GWExternalData) item).getDescription() != null) {
                cpConfig.put("providerId", ((GWExternalData) item).getDescription());
            }

        } catch (Exception e) {
            // do nothing
        }
        return cpConfig.toString();
    }
}
