/*
 * A pixel rectangle given by its top-left and bottom-right corners, with y growing downward. Width
 * and height are the integer-truncated differences of those corners.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 像素矩形（如出图窗口），y 轴向下。
 */
public class Rectangle implements Serializable {

    private static final long serialVersionUID = 1L;

    public Point2D leftTop;

    public Point2D rightBottom;

    public Rectangle() {
    }

    /**
     * Integer corners are stored as doubles inside Point2D.
     */
    public Rectangle(int left, int top, int right, int bottom) {
        this.leftTop = new Point2D(left, top);
        this.rightBottom = new Point2D(right, bottom);
    }

    public Rectangle(Rectangle rectangle) {
        this.leftTop = new Point2D(rectangle.leftTop);
        this.rightBottom = new Point2D(rectangle.rightBottom);
    }

    public int getWidth() {
        // Truncates toward zero, so corners at 0 and 10.9 give a width of 10.
        return (int) (rightBottom.x - leftTop.x);
    }

    public int getHeight() {
        return (int) (rightBottom.y - leftTop.y);
    }

    public boolean isValid() {
        // Requires both corners and a positive size; MapParameter.rectify checks this before
        // dividing by the width and height.
        return leftTop != null && rightBottom != null && getWidth() > 0 && getHeight() > 0;
    }
}
