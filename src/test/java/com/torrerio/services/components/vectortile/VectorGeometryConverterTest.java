/*
 * Checks VectorGeometryConverter on lines, regions, points and text, turning them into pixel
 * geometries with integer coordinates or into simplified map geometries. With this converter a map
 * point (x, y) becomes pixel (x, 10 - y), rounded. The second argument of each conversion lists
 * input point indexes that must survive simplification, and cutEdges reports where those points
 * end up in the output.
 */
package com.torrerio.services.components.vectortile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometryText;
import com.torrerio.services.components.commontypes.GeometryType;
import com.torrerio.services.components.commontypes.MapGeometry;
import com.torrerio.services.components.commontypes.MapGeometryText;
import com.torrerio.services.components.commontypes.PixelGeometry;
import com.torrerio.services.components.commontypes.PixelGeometryText;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.TextStyle;

public class VectorGeometryConverterTest {

    // resolution 1, origin (0, 10), level 0: points within half a map unit of a simplified edge are dropped
    private final VectorGeometryConverter converter = new VectorGeometryConverter(1, new Point2D(0, 10), 0);

    /**
     * Fills any Geometry subclass with its type, parts and x, y pairs, so GeometryText is built
     * the same way.
     */
    private static <T extends Geometry> T geometry(T geometry, GeometryType type, int[] parts, double... xy) {
        geometry.type = type;
        geometry.parts = parts;
        geometry.points = new Point2D[xy.length / 2];
        for (int i = 0; i < geometry.points.length; i++) {
            geometry.points[i] = new Point2D(xy[2 * i], xy[2 * i + 1]);
        }
        return geometry;
    }

    @Test
    public void lineAndRegionWithRetainedIndexes() {
        // Points 1 and 3 lie 0.1 off the line from (0,0) to (4,0); points 1 and 2 are dropped, and
        // 3 and 4 are kept as retained, their y values of 0.1 and 0 both rounding to pixel row 10.
        Geometry line = geometry(new Geometry(), GeometryType.LINE, new int[] {5}, 0, 0, 1, 0.1, 2, 0, 3, 0.1, 4, 0);
        PixelGeometry pixels = converter.convertToPixelGeometry(line, new int[] {3, 4});
        assertArrayEquals(new int[] {0, 10, 3, 10, 4, 10}, pixels.points);
        // cutEdges gives output positions: input points 3 and 4 become output points 1 and 2.
        assertArrayEquals(new int[] {1, 2}, pixels.cutEdges);
        assertArrayEquals(new int[] {3}, pixels.parts);
        // without parts all points form one part
        line.parts = null;
        // With no retained indexes only the two endpoints remain.
        assertArrayEquals(new int[] {0, 10, 4, 10}, converter.convertToPixelGeometry(line, null).points);

        // a square, then a sliver that simplifies to two points and is dropped, then a triangle
        Geometry region = geometry(new Geometry(), GeometryType.REGION, new int[] {5, 3, 4},
                0, 0, 0, 4, 4, 4, 4, 0, 0, 0, 5, 0, 5.1, 0, 5.2, 0, 6, 0, 7, 3, 8, 0, 6, 0);
        // Retained indexes 9 and 10 are the triangle's (7,3) and (8,0); the square takes inputs
        // 0..4, the sliver 5..7 and the triangle 8..11.
        MapGeometry map = converter.convertToMapGeometry(region, new int[] {9, 10});
        assertEquals(GeometryType.REGION, map.type);
        // The sliver's part is gone, leaving 5 square and 4 triangle points, which is 9 points or
        // 18 coordinates.
        assertArrayEquals(new int[] {5, 4}, map.parts);
        assertEquals(18, map.points.length);
        // Output point 6, at coordinates 12 and 13, is (7,3), still in map units.
        assertArrayEquals(new double[] {7, 3}, new double[] {map.points[12], map.points[13]}, 0);
        // Inputs 9 and 10 end up at output positions 6 and 7.
        assertArrayEquals(new int[] {6, 7}, map.cutEdges);
    }

    @Test
    public void pointAndText() {
        PixelGeometry point = converter.convertToPixelGeometry(
                geometry(new Geometry(), GeometryType.POINT, null, 2.4, 7.6), null);
        // (2.4, 7.6) becomes pixel (2.4, 10 - 7.6 = 2.4), both rounding to 2; with no retained
        // indexes cutEdges stays null.
        assertArrayEquals(new int[] {2, 2}, point.points);
        assertNull(point.cutEdges);

        GeometryText text = geometry(new GeometryText(), GeometryType.TEXT, null, 3, 4);
        text.texts = new String[] {"Main St"};
        text.textStyle = new TextStyle();
        text.textStyle.fontName = "Arial";
        PixelGeometryText pixelText = (PixelGeometryText) converter.convertToPixelGeometry(text, null);
        // (3,4) becomes pixel (3,6), and the text style carries over.
        assertArrayEquals(new int[] {3, 6}, pixelText.points);
        assertEquals("Arial", pixelText.textStyle.fontName);
        MapGeometryText mapText = (MapGeometryText) converter.convertToMapGeometry(text, null);
        assertArrayEquals(new String[] {"Main St"}, mapText.texts);
        // The map text keeps its strings and its map coordinates unchanged.
        assertArrayEquals(new double[] {3, 4}, mapText.points, 0);
    }
}
