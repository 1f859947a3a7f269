package com.ixtenix.gamewall.configuration;

/**
 * An app pinned in an icon unit: its app id, position, flag tag and title.
 */
public class IconItemConfiguration {

    private String id;
    /**
     * Integer, so an unset position is null. Unboxing it into an int would throw.
     */
    private Integer index;
    private String tag;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
