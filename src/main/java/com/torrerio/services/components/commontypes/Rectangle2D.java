/*
 * An axis-aligned map extent given by its lower-left and upper-right corners. It offers edge, size
 * and center accessors, a validity check, a union over many extents, and value equality on the two
 * corners. The corners are public and mutable, so the copy constructor duplicates them to keep
 * copies independent.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * 二维矩形范围，由左下角点和右上角点确定。
 */
public class Rectangle2D implements Serializable {
    private static final long serialVersionUID = 1L;

    public Point2D leftBottom;
    public Point2D rightTop;

    public Rectangle2D() {
    }

    public Rectangle2D(double left, double bottom, double right, double top) {
        this.leftBottom = new Point2D(left, bottom);
        this.rightTop = new Point2D(right, top);
    }

    /**
     * Null corners stay null, so copying a partly built rectangle does not throw.
     */
    public Rectangle2D(Rectangle2D rectangle) {
        this.leftBottom = rectangle.leftBottom == null ? null : new Point2D(rectangle.leftBottom);
        this.rightTop = rectangle.rightTop == null ? null : new Point2D(rectangle.rightTop);
    }

    /**
     * The edge accessors require both corners to be set.
     */
    public double getLeft() {
        return leftBottom.x;
    }

    public double getBottom() {
        return leftBottom.y;
    }

    public double getRight() {
        return rightTop.x;
    }

    public double getTop() {
        return rightTop.y;
    }

    /**
     * Negative when the corners are reversed, a case isValid reports.
     */
    public double width() {
        return rightTop.x - leftBottom.x;
    }

    public double height() {
        return rightTop.y - leftBottom.y;
    }

    /**
     * Midpoint of the corners, returned as a new point on each call. Example: (0, 0) and (800,
     * 300) give (400, 150).
     */
    public Point2D center() {
        return new Point2D((leftBottom.x + rightTop.x) / 2, (leftBottom.y + rightTop.y) / 2);
    }

    /**
     * 两个角点都存在且左下角不大于右上角时有效。
     */
    public boolean isValid() {
        // Zero width or height still counts as valid, as for a single-point extent.
        return leftBottom != null && rightTop != null && leftBottom.x <= rightTop.x && leftBottom.y <= rightTop.y;
    }

    /**
     * 求多个矩形的并集范围，忽略 null；全为 null 时返回 null。
     */
    public static Rectangle2D union(Rectangle2D... rectangles) {
        // Starts as null so that the first non-null rectangle seeds the result.
        Rectangle2D result = null;
        for (Rectangle2D rectangle : rectangles) {
            if (rectangle == null) {
                continue;
            }
            if (result == null) {
                // Seeded with a copy, so the caller's rectangle is never returned or altered.
                result = new Rectangle2D(rectangle);
            } else {
                // Each step builds a new rectangle, and the corners must be set. Example:
                // (0,0,10,10) and (5,-5,20,8) give (0,-5,20,10).
                result = new Rectangle2D(Math.min(result.getLeft(), rectangle.getLeft()),
                        Math.min(result.getBottom(), rectangle.getBottom()),
                        Math.max(result.getRight(), rectangle.getRight()),
                        Math.max(result.getTop(), rectangle.getTop()));
            }
        }
        // Null when called with no rectangles or with only nulls.
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Rectangle2D)) {
            return false;
        }
        Rectangle2D other = (Rectangle2D) obj;
        // Point2D.equals does the comparison for each coordinate.
        return Objects.equals(leftBottom, other.leftBottom) && Objects.equals(rightTop, other.rightTop);
    }

    @Override
    public int hashCode() {
        // Hashes the same two corners that equals compares.
        return Objects.hash(leftBottom, rightTop);
    }
}
