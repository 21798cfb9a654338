/*
 * Extends Geometry with parallel arrays of texts and rotations, one entry per point, plus one text
 * style shared by every text.
 */
package com.torrerio.services.components.commontypes;

/**
 * 文本几何对象：每个点一个文本。
 */
public class GeometryText extends Geometry {

    private static final long serialVersionUID = 1L;

    public String[] texts;

    public double[] rotations;

    public TextStyle textStyle;
}
