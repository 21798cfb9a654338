/*
 * Result of a map query: one recordset per queried layer.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 地图查询结果：每个被查询图层一个记录集。
 */
public class QueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public Recordset[] recordsets;
}
