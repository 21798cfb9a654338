/*
 * Layer3D subtype that adds a single field, altitudeScale, to the inherited layer state.
 */
package com.torrerio.services.components.commontypes;

/**
 * 地形图层。
 */
public class TerrainLayer extends Layer3D {

    private static final long serialVersionUID = 1L;

    public double altitudeScale;
}
