/*
 * Holds the ordered list of units that make up the game-wall layout, and builds the fallback
 * layout used when the payload supplies none.
 */
package com.ixtenix.gamewall.configuration;

import java.util.ArrayList;
import java.util.List;

public class LayoutConfiguration {

    /**
     * Starts empty. The setter replaces the reference without copying, so callers that share the
     * list see each other's changes.
     */
    private List<UnitConfiguration> unitConfigurationsList = new ArrayList<UnitConfiguration>();

    public List<UnitConfiguration> getUnitConfigurationsList() {
        return unitConfigurationsList;
    }

    public void setUnitConfigurationsList(List<UnitConfiguration> unitConfigurationsList) {
        this.unitConfigurationsList = unitConfigurationsList;
    }

    /**
     * Each call builds a new layout of three ICONS units with ids "0", "1" and "2". Each has an
     * empty title and item list, max positions of -1, and a slot plan of MINI_GAME then CP.
     */
    public static LayoutConfiguration defaultConfiguration() {
        LayoutConfiguration defaultConfiguration = new LayoutConfiguration();

        List<UnitConfiguration> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            IconConfiguration iconUnit = new IconConfiguration();

            iconUnit.setUnitType(UnitConfiguration.UnitType.ICONS);
            iconUnit.setTitle("");
            iconUnit.setId(String.valueOf(i));
            iconUnit.setMax_positions(-1);
            iconUnit.setItems(new ArrayList<IconItemConfiguration>());

            List<UnitConfiguration.SlotPlan> slotPlan = new ArrayList<>();
            slotPlan.add(UnitConfiguration.SlotPlan.MINI_GAME);
            slotPlan.add(UnitConfiguration.SlotPlan.CP);
            // Adding the unit before its slot plan is set works because the list holds the same
            // object reference.
            list.add(iconUnit);
            iconUnit.setSlotPlanList(slotPlan);

        }

        defaultConfiguration.setUnitConfigurationsList(list);
        return defaultConfiguration;
    }
}
