/*
 * Minimum-distance parameter whose inputs are given directly as geometries.
 */
package com.torrerio.services.components.commontypes;

/**
 * 以几何对象为输入的最小距离计算参数。
 */
public class ComputeMinDistanceParameterForGeometriesInput extends AbstractComputeMinDistanceParameter {
    public Geometry[] inputGeometries;
}
