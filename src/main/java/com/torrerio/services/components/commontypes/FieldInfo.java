/*
 * Serializable field description compared by value on name and caption.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * 字段信息。
 */
public class FieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String caption;

    /**
     * Objects.equals lets null names or captions compare equal to each other, and hashCode uses
     * the same two fields, so equal instances hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FieldInfo)) {
            return false;
        }
        FieldInfo other = (FieldInfo) obj;
        return Objects.equals(name, other.name) && Objects.equals(caption, other.caption);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, caption);
    }
}
