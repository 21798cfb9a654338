/*
 * Style for vector scene layers: adds a bottom altitude and an extended height to the opacity.
 */
package com.torrerio.services.components.commontypes;

/**
 * 矢量三维图层风格设置。
 */
public class Layer3DSettingVector extends Layer3DSetting {

    private static final long serialVersionUID = 1L;

    public double bottomAltitude;

    public double extendedHeight;
}
