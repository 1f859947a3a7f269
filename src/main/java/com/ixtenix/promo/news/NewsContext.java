/*
 * Immutable type and placement pair that labels news shows, skips and clicks in events and logs.
 */
package com.ixtenix.promo.news;

public class NewsContext {

    private final String type;
    private final String placement;

    public NewsContext(String type, String placement) {
        this.type = type;
        this.placement = placement;
    }

    @Override
    public String toString() {
        return String.format("[%s: Type=%s, Placement=%s]", NewsContext.class.getSimpleName(), type, placement);
    }
}
