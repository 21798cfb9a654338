/*
 * Holds one value: the measure found for a point on a route.
 */
package com.torrerio.services.components.commontypes;

/**
 * 计算路由上点的刻度值的结果。
 */
public class RouteCalculateMeasureResult {
    public double measure;
}
