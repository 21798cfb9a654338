/*
 * Five map query modes: bounds, SQL, nearest, spatial and distance.
 */
package com.torrerio.services.rest.commontypes;

/**
 * 地图查询模式。
 */
public enum QueryMode {
    BoundsQuery,
    SqlQuery,
    FindNearest,
    SpatialQuery,
    DistanceQuery
}
