/*
 * Kernel density input: bounds, search radius and result grid resolution.
 */
package com.torrerio.services.components.commontypes;

/**
 * 核密度分析参数。
 */
public class DensityAnalystParameterInput {
    public Rectangle2D bounds;
    public double searchRadius;
    public double resultGridDatasetResolution;
}
