/*
 * Names an external table and the condition for joining it during a query. Value equality over
 * both fields lets lists of joins be compared and hashed, as QueryParameter does.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * 连接信息：查询时与外部表连接的条件。
 */
public class JoinItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String foreignTableName;
    public String joinFilter;

    public JoinItem() {
    }

    /**
     * Both fields are immutable strings, so the copy is independent of its source.
     */
    public JoinItem(JoinItem item) {
        this.foreignTableName = item.foreignTableName;
        this.joinFilter = item.joinFilter;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof accepts subclasses and rejects null.
        if (!(obj instanceof JoinItem)) {
            return false;
        }
        JoinItem other = (JoinItem) obj;
        return Objects.equals(foreignTableName, other.foreignTableName) && Objects.equals(joinFilter, other.joinFilter);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal items land in the same bucket.
        return Objects.hash(foreignTableName, joinFilter);
    }
}
