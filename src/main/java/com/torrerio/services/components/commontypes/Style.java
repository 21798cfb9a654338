/*
 * Geometry style made of a fill colour, a line colour and a line width, compared by value.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * 几何对象的风格。
 */
public class Style implements Serializable {

    private static final long serialVersionUID = 1L;

    public Color fillForeColor;

    public Color lineColor;

    public double lineWidth;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Style)) {
            return false;
        }
        Style other = (Style) obj;
        // Colours are compared through their own equals, and either may be null.
        return Objects.equals(fillForeColor, other.fillForeColor) && Objects.equals(lineColor, other.lineColor)
                && lineWidth == other.lineWidth;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(fillForeColor, lineColor, lineWidth);
    }
}
