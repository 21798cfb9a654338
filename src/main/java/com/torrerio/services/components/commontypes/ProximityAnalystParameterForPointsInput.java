/*
 * Proximity analysis input given as an explicit array of points.
 */
package com.torrerio.services.components.commontypes;

/**
 * 以点串为输入的邻近分析参数。
 */
public class ProximityAnalystParameterForPointsInput extends AbstractProximityAnalystParameter {
    public Point2D[] points;

    public ProximityAnalystParameterForPointsInput() {
    }

    public ProximityAnalystParameterForPointsInput(ProximityAnalystParameterForPointsInput parameter) {
        super(parameter);
        // The points array itself is shared with the source, so edits to its elements show in
        // both.
        this.points = parameter.points;
    }
}
