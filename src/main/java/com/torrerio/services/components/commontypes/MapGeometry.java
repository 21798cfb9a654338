/*
 * A vector geometry in map coordinates; points holds n points as 2n doubles.
 */
package com.torrerio.services.components.commontypes;

/**
 * 以地图坐标表示的矢量几何对象，points 为 x,y 交替。
 */
public class MapGeometry extends VectorGeometry {

    private static final long serialVersionUID = 1L;

    public double[] points;
}
