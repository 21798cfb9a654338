/*
 * Tile geometry: its type, the point count of each part, and the edges cut by the tile boundary as
 * pairs of point indices.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 矢量瓦片中的几何对象。
 */
public class VectorGeometry implements Serializable {

    private static final long serialVersionUID = 1L;

    public GeometryType type;

    /**
     * 各部分的点数。
     */
    public int[] parts;

    /**
     * 被瓦片边界切开的边，每两个点索引一条。
     */
    public int[] cutEdges;
}
