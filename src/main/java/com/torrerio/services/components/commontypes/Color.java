/*
 * Serializable RGB color with public components and value equality. Two colors are equal when all
 * three components match, and hashCode combines the same three values, so equal colors hash alike.
 * No range is enforced, so values outside 0 to 255 are kept as given.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * RGB 颜色。
 */
public class Color implements Serializable {

    private static final long serialVersionUID = 1L;

    public int red;

    public int green;

    public int blue;

    public Color() {
    }

    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Color)) {
            return false;
        }
        Color other = (Color) obj;
        return red == other.red && green == other.green && blue == other.blue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(red, green, blue);
    }
}
