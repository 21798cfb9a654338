/*
 * Geometry stored as a flat points array split into parts, where parts[i] is the number of points
 * in part i, plus an id and a type. The copy constructor gives an independent copy, getBounds
 * computes the enclosing rectangle, and equals and hashCode compare by value.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * 几何对象：由若干子对象（parts，每个子对象的点数）的点串组成。
 */
public class Geometry implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int[] parts;
    public Point2D[] points;
    public GeometryType type;

    public Geometry() {
    }

    /**
     * Clones parts and copies each Point2D with its copy constructor, keeping null entries as
     * null, so changes to the copy's arrays or points do not reach the original. A null argument
     * throws NullPointerException.
     */
    public Geometry(Geometry geometry) {
        this.id = geometry.id;
        this.parts = geometry.parts == null ? null : geometry.parts.clone();
        if (geometry.points != null) {
            this.points = new Point2D[geometry.points.length];
            for (int i = 0; i < points.length; i++) {
                points[i] = geometry.points[i] == null ? null : new Point2D(geometry.points[i]);
            }
        }
        this.type = geometry.type;
    }

    /**
     * 点串的外接矩形，没有点时返回 null。
     */
    public Rectangle2D getBounds() {
        Rectangle2D bounds = null;
        if (points != null) {
            for (Point2D point : points) {
                if (point != null) {
                    // Null points are skipped. For points (1, 2) and (3, 0), the result spans x 1
                    // to 3 and y 0 to 2. If points is null or holds only nulls, the result stays
                    // null, so callers must check before reading it.
                    bounds = Rectangle2D.union(bounds, new Rectangle2D(point.x, point.y, point.x, point.y));
                }
            }
        }
        return bounds;
    }

    /**
     * 是否 CAD 类型的几何对象，null 不是。
     */
    public static boolean isGeometryCAD(Geometry geometry) {
        // In this code, only the CIRCLE type makes this return true.
        return geometry != null && geometry.type == GeometryType.CIRCLE;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals a plain Geometry. Point arrays are compared element by element with
        // Point2D.equals.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Geometry other = (Geometry) obj;
        return id == other.id && type == other.type && Arrays.equals(parts, other.parts)
                && Arrays.equals(points, other.points);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, Arrays.hashCode(parts), Arrays.hashCode(points));
    }
}
