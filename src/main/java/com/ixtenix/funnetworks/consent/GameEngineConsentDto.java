/*
 * Read-only consent record of id, display name and approval, set only through the constructor.
 */
package com.ixtenix.funnetworks.consent;

public class GameEngineConsentDto {

    private final String id;
    private final String displayName;
    private final boolean approved;

    public GameEngineConsentDto(String id, String displayName, boolean approved) {
        this.id = id;
        this.displayName = displayName;
        this.approved = approved;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isApproved() {
        return approved;
    }

    @Override
    public String toString() {
        // Prints only the id and the approval, for example ads:true, leaving out the display name.
        return id + ":" + approved;
    }
}
