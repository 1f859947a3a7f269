/*
 * Value object for one screen obstruction rectangle with a transparency flag. Jackson serializes
 * it as an object with key "r" holding the flattened rect string and key "t" holding the flag, and
 * the private creator rebuilds the Rect from that string.
 */
package com.ixtenix.funnetworks.ui.obstructions;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class DisplayObstruction {

    private Rect rect;
    private boolean transparent;

    @JsonCreator
    private DisplayObstruction(@JsonProperty("r") String rectString, @JsonProperty("t") boolean transparent) {
        // Rect.unflattenFromString returns null for a string not in flattenToString form, so
        // malformed JSON fails at the null check below instead of producing an obstruction without
        // a rect.
        this(Rect.unflattenFromString(rectString), transparent);
    }

    public DisplayObstruction(Rect rect, boolean transparent) {
        this.rect = Preconditions.checkNotNull(rect, "rect is null");
        this.transparent = transparent;
    }

    @JsonIgnore
    public Rect getRect() {
        // Returns the stored Rect itself, so changing it changes what equals and hashCode report
        // for this object.
        return rect;
    }

    @JsonProperty("r")
    public String getRectString() {
        return rect.flattenToString();
    }

    @JsonProperty("t")
    public boolean isTransparent() {
        return transparent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DisplayObstruction that = (DisplayObstruction) o;

        if (transparent != that.transparent)
            return false;
        return rect.equals(that.rect);
    }

    @Override
    public int hashCode() {
        int result = rect.hashCode();
        result = 31 * result + (transparent ? 1 : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "DisplayObstruction{" +
                "rect=" + rect +
                ", transparent=" + transparent +
                '}';
    }
}
