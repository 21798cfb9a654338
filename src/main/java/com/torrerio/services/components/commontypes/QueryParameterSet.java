/*
 * Groups several query parameters, each naming the layer it queries.
 */
package com.torrerio.services.components.commontypes;

/**
 * 地图查询参数集：每个查询参数以 name 指定所查询的图层。
 */
public class QueryParameterSet {

    public QueryParameter[] queryParams;
}
