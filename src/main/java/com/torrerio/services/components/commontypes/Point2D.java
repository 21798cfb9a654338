/*
 * A mutable 2D point with value equality on both coordinates.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 二维点。
 */
public class Point2D implements Serializable {
    private static final long serialVersionUID = 1L;

    public double x;
    public double y;

    public Point2D() {
    }

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Copy constructor; a null point throws NullPointerException.
     */
    public Point2D(Point2D point) {
        this(point.x, point.y);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Point2D)) {
            return false;
        }
        Point2D other = (Point2D) obj;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
        // equals consistent with Double.hashCode.
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        // Weights x by 31, so (1, 2) and (2, 1) usually hash differently.
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }
}
