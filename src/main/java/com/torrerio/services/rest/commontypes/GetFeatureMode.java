/*
 * Eight selectors for feature queries; bounds, buffer and spatial each also have a variant with an
 * attribute filter.
 */
package com.torrerio.services.rest.commontypes;

/**
 * 数据服务要素查询（featureResults）的查询方式。
 */
public enum GetFeatureMode {
    SQL,
    ID,
    BOUNDS,
    BOUNDS_ATTRIBUTEFILTER,
    BUFFER,
    BUFFER_ATTRIBUTEFILTER,
    SPATIAL,
    SPATIAL_ATTRIBUTEFILTER
}
