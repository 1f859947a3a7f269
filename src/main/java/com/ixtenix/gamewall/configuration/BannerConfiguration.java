/*
 * Banner unit of the wall's layout, set with an id, the icon items it lists, and a maxSessions
 * number that may be null.
 */
package com.ixtenix.gamewall.configuration;

import java.util.List;

public class BannerConfiguration extends UnitConfiguration {

    private String id;
    private List<IconItemConfiguration> items;
    private Integer maxSessions;

    public void setId(String id) {
        this.id = id;
    }

    public void setItems(List<IconItemConfiguration> items) {
        this.items = items;
    }

    public void setMaxSessions(Integer maxSessions) {
        this.maxSessions = maxSessions;
    }
}
