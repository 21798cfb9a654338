/*
 * Pairs a geometry with the projected coordinate system its coordinates are in. The constructor
 * stores both references as given, without copying.
 */
package com.torrerio.services.components.commontypes;

/**
 * 带投影坐标系的几何对象。
 */
public class GeometryWithPrjCoordSys {
    public Geometry geometry;
    public PrjCoordSys prjCoordSys;

    public GeometryWithPrjCoordSys(Geometry geometry, PrjCoordSys prjCoordSys) {
        this.geometry = geometry;
        this.prjCoordSys = prjCoordSys;
    }
}
