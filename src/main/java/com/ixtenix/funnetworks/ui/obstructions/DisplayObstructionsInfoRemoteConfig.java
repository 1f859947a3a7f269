package com.ixtenix.funnetworks.ui.obstructions;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.List;

/**
 * Display obstructions given by the remote config, in portrait coordinates; "oA" lets them win
 * over what the device reports.
 */
public class DisplayObstructionsInfoRemoteConfig extends DisplayObstructionsInfo {

    private final boolean overrideApi;

    /**
     * Jackson builds this from "o", "ob" and "oA". By default "o" matches a constant name such as
     * "PORTRAIT", not the code. A missing "oA" gives false.
     */
    @JsonCreator
    public DisplayObstructionsInfoRemoteConfig(@JsonProperty("o") Orientation orientation,
                                               @JsonProperty("ob") List<DisplayObstruction> obstructions,
                                               @JsonProperty("oA") boolean overrideApi) {
        super(orientation, obstructions);
        this.overrideApi = overrideApi;
    }

    public boolean isOverrideApi() {
        return overrideApi;
    }
}
