/*
 * Builds a LayoutConfiguration from the l array inside the gWC node of the pc object. parseData
 * reads each element's uT value and dispatches to the video, icon or banner handler. Each handler
 * reads the unit's pP slot plan through parseSlotPlan, plus its own fields. A unit that throws
 * while being built is logged and skipped, so one bad entry doesn't stop the others. A missing gWC
 * or l returns the three-unit default layout. When reportServing is true, each unit that is added
 * goes to EventHelper.onServing together with its raw JSON.
 */
package com.ixtenix.gamewall.configuration;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamewall.utils.EventHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfigurationParser {
    private static final String TAG = LayoutConfigurationParser.class.getSimpleName();

    private static final String KEY_PC_GWC = "gWC";
    private static final String KEY_PC_LAYOUT = "l";

    private static final String KEY_UNIT_PLAN = "pP";

    private static final String KEY_ICON_UNIT_TYPE = "uT";
    private static final String KEY_ICON_ID = "id";
    private static final String KEY_ICON_TITLE = "t";
    private static final String KEY_ICON_MAX_POSITION = "mPs";
    private static final String KEY_ICON_MAX_SESSIONS = "mSs";
    private static final String KEY_ICON_TYPE = "icT";
    private static final String KEY_ICON_ITEMS = "is";
    private static final String KEY_ICON_ITEMS_ID = "id";
    private static final String KEY_ICON_ITEMS_TAG = "ta";
    private static final String KEY_ICON_ITEMS_TITLE = "t";
    private static final String KEY_ICON_ITEMS_INDEX = "i";


    /**
     * pcObject must be non-null, which GWConfigurationParser ensures before calling.
     */
    LayoutConfiguration parseData(JSONObject pcObject, boolean reportServing) {
        LayoutConfiguration layoutConfiguration = LayoutConfiguration.defaultConfiguration();

        if (pcObject.optJSONObject(KEY_PC_GWC) != null) {
            JSONObject gwcObject = pcObject.optJSONObject(KEY_PC_GWC);

            if (gwcObject.optJSONArray(KEY_PC_LAYOUT) != null) {
                // Once l is present, the default is discarded even if the array is empty, so an
                // empty l gives a layout with no units rather than the default three.
                layoutConfiguration = new LayoutConfiguration();
                JSONArray layoutArray = gwcObject.optJSONArray(KEY_PC_LAYOUT);
                List<UnitConfiguration> list = new ArrayList<UnitConfiguration>(layoutArray.length());
                for (int i = 0; i < layoutArray.length(); i++) {
                    try {
                        // A non-object element makes this cast throw ClassCastException, and a
                        // missing or unknown uT makes valueOf throw IllegalArgumentException. The
                        // generic catch below handles both and skips just this element. For
                        // example, an l array of three whose second entry has uT "X" yields the
                        // first and third units.
                        JSONObject unitObject = (JSONObject) layoutArray.get(i);
                        UnitConfiguration.UnitType unitType = UnitConfiguration.UnitType.valueOf(unitObject.optString(KEY_ICON_UNIT_TYPE, ""));
                        UnitConfiguration unitConfiguration = null;
                        if (unitType == UnitConfiguration.UnitType.VIDEO) {
                            unitConfiguration = handleVideoConfiguration(unitObject, i);
                        } else if (unitType == UnitConfiguration.UnitType.ICONS) {
                            unitConfiguration = handleIconConfiguration(unitObject, i);
                        } else if (unitType == UnitConfiguration.UnitType.BANNER) {
                            unitConfiguration = handleBannerConfiguration(unitObject, i);
                        }

                        // A unit type without a handler here leaves the value null, so the element
                        // is neither added nor reported.
                        if (unitConfiguration != null) {
                            list.add(unitConfiguration);

                            // Only units that were actually added are reported, in array order.
                            if (reportServing) {
                                EventHelper.onServing(unitConfiguration, unitObject);
                            }
                        }

                    } catch (JSONException e) {
                        Logger.debug(TAG, "Failed to parse unit configuration", e);
                    } catch (Exception e) {
                        // Besides the cast and valueOf, this also catches runtime exceptions
                        // thrown inside the handlers and parseSlotPlan.
                        Logger.debug(TAG, "Failed to parse unit configuration", e);
                    }
                }
                layoutConfiguration.setUnitConfigurationsList(list);
            }
        } else {
            Logger.debug(TAG, "Layout configuration is missing in grid");
        }

        return layoutConfiguration;
    }

    /**
     * A video unit carries only its type and slot plan, and the index argument is not used.
     */
    private VideoConfiguration handleVideoConfiguration(JSONObject unitObject, int i) {
        VideoConfiguration videoConfiguration = new VideoConfiguration();

        videoConfiguration.setUnitType(UnitConfiguration.UnitType.VIDEO);

        videoConfiguration.setSlotPlanList(parseSlotPlan(unitObject));

        return videoConfiguration;

    }

    private IconConfiguration handleIconConfiguration(JSONObject unitObject, int i) {
        IconConfiguration iconUnit = new IconConfiguration();

        iconUnit.setUnitType(UnitConfiguration.UnitType.ICONS);
        iconUnit.setSlotPlanList(parseSlotPlan(unitObject));

        // The id falls back to "cat_" plus the array position, e.g. "cat_4" for the fifth element,
        // unlike the plain "0" to "2" ids of the default layout. A missing mPs gives -1.
        String iconId = unitObject.optString(KEY_ICON_ID, "cat_" + i);
        String iconTitle = unitObject.optString(KEY_ICON_TITLE, "");
        Integer iconMax = unitObject.optInt(KEY_ICON_MAX_POSITION, -1);
        ArrayList<IconItemConfiguration> items = new ArrayList<>();

        if (unitObject.optJSONArray(KEY_ICON_ITEMS) != null) {
            JSONArray itemsArray = unitObject.optJSONArray(KEY_ICON_ITEMS);
            for (int j = 0; j < itemsArray.length(); j++) {
                // Every entry of is must be an object. Otherwise itemObject is null, the next call
                // throws, and parseData drops the whole unit.
                JSONObject itemObject = itemsArray.optJSONObject(j);
                IconItemConfiguration item = new IconItemConfiguration();

                String itemId = itemObject.optString(KEY_ICON_ITEMS_ID, "");
                // A missing item field falls back to "" for strings and -1 for the index.
                Integer itemIndex = itemObject.optInt(KEY_ICON_ITEMS_INDEX, -1);
                String itemTag = itemObject.optString(KEY_ICON_ITEMS_TAG, "");
                String itemTitle = itemObject.optString(KEY_ICON_ITEMS_TITLE, "");

                item.setId(itemId);
                item.setIndex(itemIndex);
                item.setTag(itemTag);
                item.setTitle(itemTitle);

                items.add(item);
            }
        }

        iconUnit.setId(iconId);
        iconUnit.setTitle(iconTitle);
        iconUnit.setMax_positions(iconMax);
        iconUnit.setItems(items);

        return iconUnit;
    }

    /**
     * Reads items the same way as an icon unit, but has no title or max positions. It takes mSs
     * instead, defaulting to 10 sessions.
     */
    private BannerConfiguration handleBannerConfiguration(JSONObject unitObject, int i) {
        BannerConfiguration bannerUnit = new BannerConfiguration();

        bannerUnit.setUnitType(UnitConfiguration.UnitType.BANNER);
        bannerUnit.setSlotPlanList(parseSlotPlan(unitObject));

        String bannerId = unitObject.optString(KEY_ICON_ID, "cat_" + i);
        Integer bannerMaximumSessions = unitObject.optInt(KEY_ICON_MAX_SESSIONS, 10);

        ArrayList<IconItemConfiguration> items = new ArrayList<>();
        if (unitObject.optJSONArray(KEY_ICON_ITEMS) != null) {
            JSONArray itemsArray = unitObject.optJSONArray(KEY_ICON_ITEMS);
            for (int j = 0; j < itemsArray.length(); j++) {
                JSONObject itemObject = itemsArray.optJSONObject(j);
                IconItemConfiguration item = new IconItemConfiguration();

                String itemId = itemObject.optString(KEY_ICON_ITEMS_ID, "");
                Integer itemIndex = itemObject.optInt(KEY_ICON_ITEMS_INDEX, -1);
                String itemTag = itemObject.optString(KEY_ICON_ITEMS_TAG, "");
                String itemTitle = itemObject.optString(KEY_ICON_ITEMS_TITLE, "");

                item.setId(itemId);
                item.setIndex(itemIndex);
                item.setTag(itemTag);
                item.setTitle(itemTitle);

                items.add(item);
            }
        }

        bannerUnit.setId(bannerId);
        bannerUnit.setItems(items);
        bannerUnit.setMaxSessions(bannerMaximumSessions);

        return bannerUnit;
    }


    /**
     * Converts each pP entry to a SlotPlan by its string name, keeping array order and duplicates.
     */
    private ArrayList<UnitConfiguration.SlotPlan> parseSlotPlan(JSONObject unitObject) {
        JSONArray slots = unitObject.optJSONArray(KEY_UNIT_PLAN);
        ArrayList<UnitConfiguration.SlotPlan> slotPlanList = new ArrayList<>();
        // pP must be present. Without it, slots is null, the length call throws, and parseData
        // catches the exception and drops the unit.
        for (int j = 0; j < slots.length(); j++) {
            try {
                UnitConfiguration.SlotPlan slotPlan = UnitConfiguration.SlotPlan.valueOf(slots.get(j).toString());
                slotPlanList.add(slotPlan);
            } catch (JSONException e) {
                // Only JSONException is handled per slot. An unrecognised name makes valueOf throw
                // IllegalArgumentException, which leaves this loop and drops the whole unit, not
                // just the slot.
                Logger.debug(TAG, "Failed to add slot", e);
            }

        }
        return slotPlanList;
    }

}
