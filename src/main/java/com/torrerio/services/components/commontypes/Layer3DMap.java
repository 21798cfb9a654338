/*
 * A scene layer that displays a named map.
 */
package com.torrerio.services.components.commontypes;

/**
 * 地图三维图层。
 */
public class Layer3DMap extends Layer3D {

    private static final long serialVersionUID = 1L;

    public String mapName;
}
