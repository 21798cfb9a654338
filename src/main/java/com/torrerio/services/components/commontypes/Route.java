/*
 * A route as points with a parallel array of measure values, one per point.
 */
package com.torrerio.services.components.commontypes;

/**
 * 路由对象：点串及每个点的刻度值。
 */
public class Route {
    public Point2D[] points;
    public double[] measures;
}
