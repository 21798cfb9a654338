/*
 * Serializable snapshot of a map's default state: name, full and view bounds, center, scale,
 * viewer rectangle, coordinate system and visible scales. The fields are public and unset until
 * filled, and visibleScales is null rather than empty by default.
 */
package com.torrerio.services.rest.commontypes;

import java.io.Serializable;

import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;

/**
 * 地图资源的内容，即地图的默认状态。
 */
public class MapContent implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;

    public Rectangle2D bounds;

    public Rectangle2D viewBounds;

    public Point2D center;

    public double scale;

    public Rectangle viewer;

    public PrjCoordSys prjCoordSys;

    public double[] visibleScales;
}
