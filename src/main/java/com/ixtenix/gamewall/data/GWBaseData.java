/*
 * Mutable record of one wall item: its kind (fixed by subclass constructors through the protected
 * setter), app id, name, icon, badge, whether it is installed, and where it sits on the wall (row,
 * column, unit id, title and type string, flag tag). copyItem overwrites every field with another
 * item's values, type included, and subclasses extend it for their own fields, as GWAppData does
 * for autoConnect.
 */
package com.ixtenix.gamewall.data;

/**
 * One item the wall can show, with where it sits on the wall for the analytics events.
 */
public class GWBaseData {

    public enum ItemType {
        MINI_GAME, CP, APP, AD, NATIVE_AD
    }

    public enum BadgeType {
        FLAG, SOCK, NOTIFICATION, NONE
    }

    private ItemType type;
    private String appId;
    private String name;
    private String iconUrl;
    /**
     * Null until set; GWAdDataParser sets NONE for every ad it builds.
     */
    private BadgeType badgeType;
    private boolean installed;
    /**
     * -1 marks an item that has not been given a row or column.
     */
    private int rowIdx = -1;
    private int colIdx = -1;
    private String unitId;
    private String unitTitle;
    private String unitTypeStr;
    private String flagTag;

    public ItemType getType() {
        return type;
    }

    /**
     * Protected, so outside this package only subclasses can set it; GWAdData and GWAppData set AD
     * and APP in their constructors.
     */
    protected void setType(ItemType type) {
        this.type = type;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public BadgeType getBadgeType() {
        return badgeType;
    }

    public void setBadgeType(BadgeType badgeType) {
        this.badgeType = badgeType;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public int getRowIdx() {
        return rowIdx;
    }

    public void setRowIdx(int rowIdx) {
        this.rowIdx = rowIdx;
    }

    public int getColIdx() {
        return colIdx;
    }

    public void setColIdx(int colIdx) {
        this.colIdx = colIdx;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getUnitTitle() {
        return unitTitle;
    }

    public void setUnitTitle(String unitTitle) {
        this.unitTitle = unitTitle;
    }

    public String getUnitTypeStr() {
        return unitTypeStr;
    }

    public void setUnitTypeStr(String unitTypeStr) {
        this.unitTypeStr = unitTypeStr;
    }

    public String getFlagTag() {
        return flagTag;
    }

    public void setFlagTag(String flagTag) {
        this.flagTag = flagTag;
    }

    /**
     * Field-by-field copy that includes type and position. For example, copying an AD item into a
     * GWAppData makes its getType() return AD, while its autoConnect keeps its old value because
     * the source is not a GWAppData.
     */
    public void copyItem(GWBaseData baseData) {
        this.type = baseData.type;
        this.appId = baseData.appId;
        this.name = baseData.name;
        this.iconUrl = baseData.iconUrl;
        this.badgeType = baseData.badgeType;
        this.installed = baseData.installed;
        this.rowIdx = baseData.rowIdx;
        this.colIdx = baseData.colIdx;
        this.unitId = baseData.unitId;
        this.unitTitle = baseData.unitTitle;
        this.unitTypeStr = baseData.unitTypeStr;
        this.flagTag = baseData.flagTag;
    }
}
