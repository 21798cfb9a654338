/*
 * Converts a rectangle between longitude/latitude and spherical Web Mercator, choosing the
 * direction from the EPSG codes of the source and target systems. Any other pair of codes, or any
 * null argument, returns the input rectangle object itself.
 */
package com.torrerio.services.util;

import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.Rectangle2D;

/**
 * 坐标转换工具：经纬度（EPSG:4326）与 Web 墨卡托（EPSG:3857）互转，其余坐标系原样返回。
 */
public final class CoordinateConversionTool {

    private static final int WGS84 = 4326;

    private static final int WEB_MERCATOR = 3857;

    /**
     * Sphere radius in metres, used in both directions.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    private CoordinateConversionTool() {
    }

    public static Rectangle2D convert(Rectangle2D bounds, PrjCoordSys sourcePrjCoordSys,
            PrjCoordSys targetPrjCoordSys) {
        if (bounds == null || sourcePrjCoordSys == null || targetPrjCoordSys == null) {
            return bounds;
        }
        int source = sourcePrjCoordSys.epsgCode;
        int target = targetPrjCoordSys.epsgCode;
        if (source == WGS84 && target == WEB_MERCATOR) {
            // Each corner is converted on its own axis, because longitude affects only x and
            // latitude only y. Left/bottom therefore stay the first point and right/top the
            // second.
            return new Rectangle2D(lonToX(bounds.getLeft()), latToY(bounds.getBottom()), lonToX(bounds.getRight()),
                    latToY(bounds.getTop()));
        }
        if (source == WEB_MERCATOR && target == WGS84) {
            return new Rectangle2D(xToLon(bounds.getLeft()), yToLat(bounds.getBottom()), xToLon(bounds.getRight()),
                    yToLat(bounds.getTop()));
        }
        return bounds;
    }

    private static double lonToX(double lon) {
        // Example: 180 degrees gives pi times 6378137, about 20037508.34 m.
        return Math.toRadians(lon) * EARTH_RADIUS;
    }

    private static double latToY(double lat) {
        // Latitude 0 gives 0; latitudes near ±90 give very large y values.
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * EARTH_RADIUS;
    }

    private static double xToLon(double x) {
        return Math.toDegrees(x / EARTH_RADIUS);
    }

    private static double yToLat(double y) {
        // Inverse of latToY: y of 0 gives latitude 0, and y of about 20037508.34 gives about 85.05
        // degrees.
        return Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
    }
}
