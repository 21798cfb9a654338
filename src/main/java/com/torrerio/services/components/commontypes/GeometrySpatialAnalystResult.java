/*
 * Carries a success flag, a message and the geometry produced by a spatial analysis.
 */
package com.torrerio.services.components.commontypes;

/**
 * 几何对象空间分析结果。
 */
public class GeometrySpatialAnalystResult {
    public boolean succeed;
    public String message;
    public Geometry resultGeometry;
}
