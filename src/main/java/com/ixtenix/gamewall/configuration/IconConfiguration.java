package com.ixtenix.gamewall.configuration;

import java.util.List;

/**
 * A row of icons: id and title, the most items it shows (-1: the wall's category maximum), the
 * pinned items and its row index on the wall.
 */
public class IconConfiguration extends UnitConfiguration {

    private String id;
    private String title;
    /**
     * Integer, so a missing value is null, which differs from both -1 (category maximum) and 0.
     */
    private Integer max_positions;
    private List<IconItemConfiguration> items;
    /**
     * Defaults to 0, a real row index, when never set.
     */
    private int rowIdx;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getMax_positions() {
        return max_positions;
    }

    public void setMax_positions(Integer max_positions) {
        this.max_positions = max_positions;
    }

    public List<IconItemConfiguration> getItems() {
        return items;
    }

    public void setItems(List<IconItemConfiguration> items) {
        this.items = items;
    }

    public int getRowIdx() {
        return rowIdx;
    }

    public void setRowIdx(int rowIdx) {
        this.rowIdx = rowIdx;
    }
}
