/*
 * Text geometry in pixel coordinates. Like GeometryText, it has parallel texts and rotations
 * arrays and one shared text style.
 */
package com.torrerio.services.components.commontypes;

/**
 * 以像素坐标表示的文本几何对象。
 */
public class PixelGeometryText extends PixelGeometry {

    private static final long serialVersionUID = 1L;

    public String[] texts;

    public double[] rotations;

    public TextStyle textStyle;
}
