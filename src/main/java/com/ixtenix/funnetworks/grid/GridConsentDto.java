/*
 * Jackson target for one consent entry of the grid, reading the id from "id" and the display name
 * from "dN".
 */
package com.ixtenix.funnetworks.grid;

import org.codehaus.jackson.annotate.JsonProperty;

public class GridConsentDto {

    @JsonProperty("id")
    private String id;

    @JsonProperty("dN")
    private String displayName;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
