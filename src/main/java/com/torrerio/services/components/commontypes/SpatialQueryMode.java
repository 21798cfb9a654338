/*
 * Two constants; DataImplTest uses INTERSECT to select features touching a geometry.
 */
package com.torrerio.services.components.commontypes;

/**
 * 空间查询模式。
 */
public enum SpatialQueryMode {
    NONE,
    INTERSECT
}
