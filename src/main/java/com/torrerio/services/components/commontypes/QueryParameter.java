/*
 * Selects records from a named dataset or layer with an optional attribute filter, returned
 * fields, record IDs and joins to other tables. Copying is deep down to each JoinItem. equals and
 * hashCode compare all five fields by value, and arrays by content.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * 查询参数：查询的数据集（name）、属性过滤条件、返回字段、要素 ID 与连接信息。
 */
public class QueryParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String attributeFilter;
    public String[] fields;
    public int[] ids;
    public JoinItem[] joinItems;

    public QueryParameter() {
    }

    public QueryParameter(QueryParameter parameter) {
        this.name = parameter.name;
        this.attributeFilter = parameter.attributeFilter;
        // Arrays are cloned so the copy can be edited without touching the source; String and int
        // elements need no further copying.
        this.fields = parameter.fields == null ? null : parameter.fields.clone();
        this.ids = parameter.ids == null ? null : parameter.ids.clone();
        if (parameter.joinItems != null) {
            this.joinItems = new JoinItem[parameter.joinItems.length];
            for (int i = 0; i < joinItems.length; i++) {
                // Each join gets its own JoinItem, and null slots stay null.
                joinItems[i] = parameter.joinItems[i] == null ? null : new JoinItem(parameter.joinItems[i]);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also returns false for null.
        if (!(obj instanceof QueryParameter)) {
            return false;
        }
        QueryParameter other = (QueryParameter) obj;
        // Arrays.equals compares contents in order, and joinItems use JoinItem.equals. Two null
        // arrays are equal, but a null array and an empty one are not.
        return Objects.equals(name, other.name) && Objects.equals(attributeFilter, other.attributeFilter)
                && Arrays.equals(fields, other.fields) && Arrays.equals(ids, other.ids)
                && Arrays.equals(joinItems, other.joinItems);
    }

    @Override
    public int hashCode() {
        // Array hashes are taken by content to match equals; hashing the array references would
        // make equal parameters miss each other in a HashMap.
        return Objects.hash(name, attributeFilter, Arrays.hashCode(fields), Arrays.hashCode(ids),
                Arrays.hashCode(joinItems));
    }
}
