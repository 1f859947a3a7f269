package com.ixtenix.gamewall.configuration;

import java.util.List;

/**
 * One unit of the wall's layout: its type and the kinds of items its slots take, in order.
 */
public class UnitConfiguration {

    public enum UnitType {
        VIDEO, ICONS, BANNER
    }

    public enum SlotPlan {
        MINI_GAME, CP, AD, NATIVE_AD
    }

    private UnitType unitType;
    /**
     * Slot kinds in slot order; the list's length is the number of slots.
     */
    private List<SlotPlan> slotPlanList;

    public UnitType getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }

    public List<SlotPlan> getSlotPlanList() {
        return slotPlanList;
    }

    public void setSlotPlanList(List<SlotPlan> slotPlanList) {
        this.slotPlanList = slotPlanList;
    }
}
