/*
 * Runs TransportationAnalystImpl end to end over HTTP. A RestTransportationAnalystProvider is
 * pointed at the root URL of a GisRestServiceStub and handed to the analyst through a
 * StubContainer. Each test calls one analyst method and checks the answer against distances on the
 * node grid. The service and the analyst are started once and shared by every test, so edge and
 * turn weights changed through the analyst stay on the service until reloadModel is called. Two
 * tests switch the default locale and restore it in a finally block.
 */
package com.torrerio.services.components.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torrerio.services.components.commontypes.ClosestFacilityPaths;
import com.torrerio.services.components.commontypes.LocationAnalystParameter;
import com.torrerio.services.components.commontypes.LocationAnalystResult;
import com.torrerio.services.components.commontypes.MTSPPaths;
import com.torrerio.services.components.commontypes.Path;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.ServiceAreaResults;
import com.torrerio.services.components.commontypes.SupplyCenter;
import com.torrerio.services.components.commontypes.TSPPaths;
import com.torrerio.services.components.commontypes.TransportationAnalystParameter;
import com.torrerio.services.providers.RestTransportationAnalystProvider;
import com.torrerio.services.providers.RestTransportationAnalystProviderSetting;
import com.torrerio.services.stubs.GisRestServiceStub;
import com.torrerio.services.stubs.StubContainer;

/**
 * TransportationAnalystImpl -> RestTransportationAnalystProvider -> the stand-in's network RoadNet: nodes 1..9 on a
 * 3 x 3 grid 100 apart, row by row from (0,0).
 */
public class TransportationAnalystImplTest {

    /**
     * Name of the only network dataset the service lists, used as the network argument of every
     * call.
     */
    private static final String NET = "RoadNet";
    /**
     * Absolute tolerance for comparing weights and coordinates.
     */
    private static final double DELTA = 1e-6;
    private static GisRestServiceStub stub;
    private static TransportationAnalystImpl analyst;

    @BeforeClass
    public static void start() throws Exception {
        // The service must be running before setting() reads its root URL just below.
        stub = GisRestServiceStub.start(0);
        RestTransportationAnalystProvider provider = new RestTransportationAnalystProvider();
        // The provider gets its settings from the container config before it is handed to the
        // analyst.
        provider.setProviderContext(new StubContainer().config(setting()));
        analyst = new TransportationAnalystImpl();
        // The analyst finds its provider through the component context; without one, calls throw
        // IllegalStateException, as unknownNetworkAndNoProvider checks.
        analyst.setComponentContext(new StubContainer().provider(provider));
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    /**
     * Only the root URL is set; every other field keeps its default.
     */
    private static RestTransportationAnalystProviderSetting setting() {
        RestTransportationAnalystProviderSetting setting = new RestTransportationAnalystProviderSetting();
        setting.restServiceRootURL = stub.getRootUrl();
        return setting;
    }

    /**
     * Builds a parameter with only the weight name and the turn weight field set; tests pass null
     * for the one they don't use.
     */
    private static TransportationAnalystParameter weights(String weightName, String turnWeightField) {
        TransportationAnalystParameter parameter = new TransportationAnalystParameter();
        parameter.weightName = weightName;
        parameter.turnWeightField = turnWeightField;
        return parameter;
    }

    /**
     * Pairs consecutive values as x, y, so points(0, 0, 30, 40) gives (0,0) and (30,40); integer
     * division drops an odd trailing value.
     */
    private static Point2D[] points(double... xy) {
        Point2D[] result = new Point2D[xy.length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Point2D(xy[2 * i], xy[2 * i + 1]);
        }
        return result;
    }

    @Test
    public void networkNamesPrjAndWeightNames() {
        // Besides the single network, the service reports the weights length and time, one turn
        // weight field, and EPSG 3857 as the projection.
        assertArrayEquals(new String[] {NET}, analyst.getNetworkDataNames());
        assertEquals(3857, analyst.getNetworkDataPrj(NET).epsgCode);
        assertArrayEquals(new String[] {"length", "time"}, analyst.getWeightNames(NET));
        assertArrayEquals(new String[] {"TurnCost"}, analyst.getTurnWeightNames(NET));
    }

    @Test
    public void findPathByNodeIDsAndByPoints() {
        // The route 1 -> 2 -> 5 runs from (0,0) right to (100,0), then up to (100,100), over two
        // edges of 100 each, so its weight is 200; edge 1 joins nodes 1 and 2, and edge 8 joins
        // nodes 2 and 5.
        Path path = analyst.findPath(new int[] {1, 2, 5}, false, NET, null).get(0);
        assertArrayEquals(new int[] {1, 2, 5}, path.nodeIDs);
        assertArrayEquals(new int[] {1, 8}, path.edgeIDs);
        assertEquals(200, path.weight, DELTA);
        // The third route point is node 5.
        assertEquals(new Point2D(100, 100), path.route.points[2]);
        assertEquals(100, path.pathGuideItems[1].length, DELTA);

        // With points off the nodes, the stop weights are 50 from (0,0) to (30,40), a 3-4-5
        // triangle scaled by 10, and 40 from (30,40) down to (30,0), for 90 in total.
        path = analyst.findPath(points(0, 0, 30, 40, 30, 0), false, NET, null).get(0);
        assertArrayEquals(new double[] {50, 40}, path.stopWeights, DELTA);
        assertEquals(90, path.weight, DELTA);
    }

    @Test
    public void findTSPPath() {
        // The path 1 -> 3 -> 9 goes 200 along the bottom row and 200 up the right column, and the
        // stops keep their given order.
        TSPPaths paths = analyst.findTSPPath(new int[] {1, 3, 9}, false, NET, null);
        assertArrayEquals(new int[] {0, 1, 2}, paths.get(0).stopIndexes);
        assertEquals(400, paths.get(0).weight, DELTA);
    }

    @Test
    public void findMTSPPathVisitsNodesFromTheirNearestCenter() {
        // Nodes 2 at (100,0) and 4 at (0,100) are 100 from center 1 but about 223.6 from center 9,
        // while node 8 at (100,200) is 100 from center 9, so center 1 serves 2 and 4 and center 9
        // serves 8.
        MTSPPaths<Integer> paths = analyst.findMTSPPath(new int[] {1, 9}, new int[] {2, 8, 4}, false, NET, null);
        assertEquals(2, paths.size());
        assertEquals(Integer.valueOf(1), paths.get(0).center);
        assertArrayEquals(new Integer[] {2, 4}, paths.get(0).nodesVisited);
        assertEquals(Integer.valueOf(9), paths.get(1).center);
        assertArrayEquals(new Integer[] {8}, paths.get(1).nodesVisited);

        // One center at the origin visiting (3,4) and then (6,8) costs 5 + 5 = 10.
        MTSPPaths<Point2D> byPoints = analyst.findMTSPPath(points(0, 0), points(3, 4, 6, 8), false, NET, null);
        assertEquals(new Point2D(0, 0), byPoints.get(0).center);
        assertEquals(2, byPoints.get(0).nodesVisited.length);
        assertEquals(10, byPoints.get(0).weight, DELTA);
    }

    @Test
    public void findServiceArea() {
        // Node 5 at (100,100) with weight 100 reaches itself and its four neighbours 2, 4, 6 and
        // 8; node 1 with weight 50 reaches no neighbour, only itself.
        ServiceAreaResults<Integer> areas = analyst.findServiceArea(new int[] {5, 1}, new double[] {100, 50}, true,
                false, NET, null);
        assertArrayEquals(new int[] {2, 4, 5, 6, 8}, areas.get(0).nodeIDs);
        // The first region's points at index 0 and 2 are expected at the grid corners (0,0) and
        // (200,200).
        assertEquals(new Point2D(0, 0), areas.get(0).serviceRegion.points[0]);
        assertEquals(new Point2D(200, 200), areas.get(0).serviceRegion.points[2]);
        assertArrayEquals(new int[] {1}, areas.get(1).nodeIDs);
    }

    @Test
    public void findClosestFacility() {
        // under a locale with a decimal comma: the maximum weight goes with a point all the same
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // facilities 3, 2, 8 lie 282.8, 223.6 and 100 from the event node 7
            ClosestFacilityPaths<Integer> paths = analyst.findClosestFacility(new int[] {3, 2, 8}, 7, 2, true, 0, NET,
                    null);
            // Only 2 facilities are asked for, so node 3, the farthest, is left out and the
            // nearest, node 8, comes first.
            assertEquals(2, paths.size());
            assertEquals(Integer.valueOf(8), paths.get(0).facility);
            // facilityIndex is the position in the facility array, and node 8 sits at index 2.
            assertEquals(2, paths.get(0).facilityIndex);
            assertArrayEquals(new int[] {7, 8}, paths.get(0).nodeIDs);
            assertEquals(Integer.valueOf(2), paths.get(1).facility);

            // With a maximum weight of 60 from (0,0), the facility (0,100) at distance 100 is
            // excluded, which leaves (50,0) at 50, index 1, as the only path.
            ClosestFacilityPaths<Point2D> byPoints = analyst.findClosestFacility(points(0, 100, 50, 0),
                    points(0, 0)[0], 2, false, 60, NET, null);
            assertEquals(1, byPoints.size());
            assertEquals(new Point2D(50, 0), byPoints.get(0).facility);
            assertEquals(1, byPoints.get(0).facilityIndex);
            assertEquals(50, byPoints.get(0).weight, DELTA);
        } finally {
            // Restores the locale so later tests run under the original one.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void findLocationPicksTheCenterReachingMostNodes() {
        LocationAnalystParameter parameter = new LocationAnalystParameter();
        // Three candidate centers with different reach; with one center expected, the test wants
        // node 5, the grid center, with 6 demands assigned to it.
        parameter.supplyCenters = new SupplyCenter[] {center(1, 100), center(5, 150), center(9, 50)};
        parameter.expectedSupplyCenterCount = 1;
        LocationAnalystResult result = analyst.findLocation(parameter, NET);
        assertEquals(1, result.supplyResults.length);
        assertEquals(5, result.supplyResults[0].nodeID);
        assertEquals(6, result.supplyResults[0].demandCount);
        assertEquals(6, result.demandResults.length);
        assertEquals(5, result.demandResults[0].supplyCenterID);
    }

    private static SupplyCenter center(int nodeID, double maxWeight) {
        SupplyCenter center = new SupplyCenter();
        center.nodeID = nodeID;
        center.maxWeight = maxWeight;
        return center;
    }

    @Test
    public void computeWeightMatrix() {
        double[][] matrix = analyst.computeWeightMatrix(new int[] {1, 3, 9}, NET, null);
        // Row 1 belongs to node 3: 200 to node 1 along the bottom row, 0 to itself, and 200 up to
        // node 9.
        assertArrayEquals(new double[] {200, 0, 200}, matrix[1], DELTA);
        // Node 9 to node 1 spans the grid diagonal, hypot(200, 200), about 282.8.
        assertEquals(Math.hypot(200, 200), matrix[2][0], DELTA);
        // From (0,0) to (3,4) is 5.
        assertEquals(5, analyst.computeWeightMatrix(points(0, 0, 3, 4), NET, null)[0][1], DELTA);
    }

    @Test
    public void updateEdgeWeight() {
        // Sets the length of edge 1, from node 1 to node 2, to 42; the call returns the new
        // weight, and a length-weighted path over that edge then costs 42.
        assertEquals(42, analyst.updateEdgeWeight(NET, 1, 1, 2, "length", 42), DELTA);
        assertEquals(42, analyst.findPath(new int[] {1, 2}, false, NET, weights("length", null)).get(0).weight, DELTA);
    }

    @Test
    public void updateTurnNodeWeight() {
        // turning at node 2 from edge 1 (1-2) into edge 8 (2-5)
        assertEquals(7, analyst.updateTurnNodeWeight(NET, 2, 1, 8, "TurnCost", 7), DELTA);
        // The two edges give 200, and the turn cost of 7 at node 2 makes 207.
        assertEquals(207, analyst.findPath(new int[] {1, 2, 5}, false, NET, weights(null, "TurnCost")).get(0).weight,
                DELTA);
    }

    @Test
    public void reloadModelDropsUpdatedWeights() {
        // Sets the time of edge 12, which joins nodes 6 and 9, to 5; after reloadModel the path 6
        // -> 9 is expected back at time 100.
        analyst.updateEdgeWeight(NET, 12, 6, 9, "time", 5);
        assertTrue(analyst.reloadModel(NET));
        assertEquals(100, analyst.findPath(new int[] {6, 9}, false, NET, weights("time", null)).get(0).weight, DELTA);
    }

    @Test
    public void disposeDisposesEachProvider() {
        // Collects the network name of each provider as it is disposed.
        List<String> disposed = new ArrayList<String>();
        TransportationAnalystImpl other = new TransportationAnalystImpl();
        // Built from the settings directly rather than through a container config; it records its
        // network name after the real dispose has run.
        other.setComponentContext(new StubContainer().provider(new RestTransportationAnalystProvider(setting()) {
            @Override
            public void dispose() {
                super.dispose();
                disposed.add(getNetworkDataName());
            }
        }));
        other.dispose();
        // Exactly one provider, serving RoadNet, is disposed, and its network name can still be
        // read afterwards.
        assertEquals(List.of(NET), disposed);
    }

    @Test
    public void unknownNetworkAndNoProvider() {
        Locale locale = Locale.getDefault();
        // The error message is expected in English even under a German default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            analyst.getWeightNames("NoSuchNet");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Network dataset NoSuchNet does not exist.", expected.getMessage());
        } finally {
            Locale.setDefault(locale);
        }
        try {
            // A new analyst with no component context has no provider and throws
            // IllegalStateException.
            new TransportationAnalystImpl().getWeightNames(NET);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void serviceAnswering400() {
        // Node 99 is not among the 9 grid nodes; the service's 400 answer comes back as
        // IllegalArgumentException.
        analyst.findPath(new int[] {1, 99}, false, NET, null);
    }
}
