/*
 * Style for image scene layers: adds brightness and contrast to the shared opacity.
 */
package com.torrerio.services.components.commontypes;

/**
 * 影像三维图层风格设置。
 */
public class Layer3DSettingImage extends Layer3DSetting {

    private static final long serialVersionUID = 1L;

    public double brightness;

    public double contrast;
}
