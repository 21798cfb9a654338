/*
 * Enumerates the geometry kinds, from points and lines to text and parametric circles.
 */
package com.torrerio.services.components.commontypes;

/**
 * 几何对象类型。
 */
public enum GeometryType {
    POINT,
    LINE,
    LINEM,
    REGION,
    RECTANGLE,
    TEXT,
    /**
     * 圆，CAD 类型的参数化几何对象。
     */
    CIRCLE
}
