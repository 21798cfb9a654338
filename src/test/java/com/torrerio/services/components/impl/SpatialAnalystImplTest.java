/*
 * Exercises SpatialAnalystImpl end to end against a GisRestServiceStub whose store holds
 * datasource SA, reaching it through a RestSpatialAnalystProvider that points at the stub's root
 * URL. The static setup starts the stub, seeds the datasets, configures the provider and wraps it
 * in the analyst, and the class teardown stops the stub. Each test calls the analyst and then
 * checks the returned result, the message, or the dataset the call wrote into the store. Every
 * test shares one store, so datasets created by one test stay visible to the others.
 */
package com.torrerio.services.components.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torrerio.services.components.commontypes.BufferAnalystParameter;
import com.torrerio.services.components.commontypes.BufferResultSetting;
import com.torrerio.services.components.commontypes.ComputeDistanceResult;
import com.torrerio.services.components.commontypes.ComputeMinDistanceParameterForDatasetInput;
import com.torrerio.services.components.commontypes.ComputeMinDistanceParameterForGeometriesInput;
import com.torrerio.services.components.commontypes.DataReturnMode;
import com.torrerio.services.components.commontypes.DataReturnOption;
import com.torrerio.services.components.commontypes.DatasetInfo;
import com.torrerio.services.components.commontypes.DatasetOverlayResultSetting;
import com.torrerio.services.components.commontypes.DatasetSpatialAnalystResult;
import com.torrerio.services.components.commontypes.DatasetType;
import com.torrerio.services.components.commontypes.DensityAnalystParameterInput;
import com.torrerio.services.components.commontypes.ExtractParameter;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.components.commontypes.FieldInfo;
import com.torrerio.services.components.commontypes.GenerateSpatialDataParameter;
import com.torrerio.services.components.commontypes.GeoRelationParameter;
import com.torrerio.services.components.commontypes.GeoRelationResult;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometrySpatialAnalystResult;
import com.torrerio.services.components.commontypes.GeometryType;
import com.torrerio.services.components.commontypes.GeometryWithPrjCoordSys;
import com.torrerio.services.components.commontypes.InterpolationDensityParameter;
import com.torrerio.services.components.commontypes.InterpolationIDWParameter;
import com.torrerio.services.components.commontypes.InterpolationParameter;
import com.torrerio.services.components.commontypes.InterpolationRBFParameter;
import com.torrerio.services.components.commontypes.InterpolationResult;
import com.torrerio.services.components.commontypes.InterpolationSimpleKrigingParameter;
import com.torrerio.services.components.commontypes.InterpolationUniversalKrigingParameter;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.ProximityAnalystParameterForDatasetInput;
import com.torrerio.services.components.commontypes.ProximityAnalystParameterForPointsInput;
import com.torrerio.services.components.commontypes.ProximityAnalystResult;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.Route;
import com.torrerio.services.components.commontypes.SlopeType;
import com.torrerio.services.components.commontypes.TerrainAnalystSetting;
import com.torrerio.services.components.spi.SpatialAnalystProvider;
import com.torrerio.services.providers.RestSpatialAnalystProvider;
import com.torrerio.services.providers.RestSpatialAnalystProviderSetting;
import com.torrerio.services.stubs.GisRestServiceStub;
import com.torrerio.services.stubs.StubContainer;
import com.torrerio.services.stubs.StubStore;

/**
 * SpatialAnalystImpl -> RestSpatialAnalystProvider -> the stand-in's datasource SA: points (0,0) (4,0) (0,3) with a
 * field Z, a region square 1..3, a GRID dem, a LINEM route dataset roads, a table events and points spots.
 */
public class SpatialAnalystImplTest {

    /**
     * Tolerance for comparing computed distances, areas and measures, which come back as doubles.
     */
    private static final double DELTA = 1e-9;
    /**
     * Shared by every test; result datasets accumulate here, so a new test should pick result
     * names no other test uses.
     */
    private static GisRestServiceStub stub;
    /**
     * Kept as a field so datasetsOfTwoProvidersAreRefused can put the same configured provider
     * into a second analyst.
     */
    private static RestSpatialAnalystProvider provider;
    private static SpatialAnalystImpl analyst;

    /**
     * Runs once before all tests; the provider gets its context before it is wrapped in the
     * analyst that every test calls.
     */
    @BeforeClass
    public static void start() throws Exception {
        stub = GisRestServiceStub.start(0);
        // Every dataset below is created in SA; catalogue expects SA after the store's existing
        // World datasource.
        stub.store.addDatasource("SA");
        FieldInfo z = new FieldInfo();
        z.name = "Z";
        // The Z field is later named by extractIsoline and kernelDensity as the value field of
        // points.
        add("points", DatasetType.POINT, point(0, 0), point(4, 0), point(0, 3)).fields.add(z);
        add("regions", DatasetType.REGION, square(1, 1, 2));
        add("dem", DatasetType.GRID);
        add("roads", DatasetType.LINEM);
        add("events", DatasetType.TABULAR);
        // Only (2,2) and (3,1) fall inside or on the edge of the regions square 1..3;
        // geoRelationAsFeaturesAndIds depends on this.
        add("spots", DatasetType.POINT, point(2, 2), point(9, 9), point(3, 1));
        RestSpatialAnalystProviderSetting setting = new RestSpatialAnalystProviderSetting();
        // The URL comes from the running stub, so the setting never hard-codes an address.
        setting.restServiceRootURL = stub.getRootUrl();
        provider = new RestSpatialAnalystProvider();
        provider.setProviderContext(new StubContainer().config(setting));
        analyst = new SpatialAnalystImpl(new StubContainer().provider(provider));
    }

    /**
     * Runs once after all tests so the stub is released even when assertions failed.
     */
    @AfterClass
    public static void stop() {
        stub.stop();
    }

    /**
     * Creates the dataset in SA, then adds each geometry as its own one-feature batch in argument
     * order; geoRelationAsFeaturesAndIds expects the spots features to get IDs 1, 2 and 3 in that
     * order. It returns the store dataset so start can add fields to it.
     */
    private static StubStore.Dataset add(String name, DatasetType type, Geometry... geometries) {
        DatasetInfo info = new DatasetInfo();
        info.name = name;
        info.type = type;
        StubStore.Dataset dataset = stub.store.addDataset("SA", info);
        for (Geometry geometry : geometries) {
            Feature feature = new Feature();
            feature.geometry = geometry;
            dataset.add(Arrays.asList(feature));
        }
        return dataset;
    }

    /**
     * Builds a one-vertex POINT geometry through the shared coordinate-pair builder.
     */
    private static Geometry point(double x, double y) {
        return geometry(GeometryType.POINT, x, y);
    }

    /**
     * Lists the four corners counterclockwise from (x, y) without repeating the first one;
     * square(1, 1, 2) gives (1,1) (3,1) (3,3) (1,3).
     */
    private static Geometry square(double x, double y, double size) {
        return geometry(GeometryType.REGION, x, y, x + size, y, x + size, y + size, x, y + size);
    }

    /**
     * Reads xy as x,y pairs. Integer division means an odd-length array silently drops its last
     * value.
     */
    private static Geometry geometry(GeometryType type, double... xy) {
        Geometry geometry = new Geometry();
        geometry.type = type;
        geometry.points = new Point2D[xy.length / 2];
        for (int i = 0; i < geometry.points.length; i++) {
            geometry.points[i] = new Point2D(xy[2 * i], xy[2 * i + 1]);
        }
        return geometry;
    }

    /**
     * DATASET_ONLY asks for the result to be written as a dataset. The name may be "name",
     * "name@datasource" or null, and the tests use all three to check how the analyst picks result
     * names.
     */
    private static DataReturnOption option(String dataset) {
        DataReturnOption option = new DataReturnOption();
        option.dataset = dataset;
        option.dataReturnMode = DataReturnMode.DATASET_ONLY;
        return option;
    }

    /**
     * Looks in the store directly rather than going through the analyst, so the assertion checks
     * what was actually written.
     */
    private static DatasetType typeOf(String name) {
        return stub.store.dataset("SA", name).info.type;
    }

    /**
     * The measures 0, 10 and 20 equal the cumulative length along (0,0) to (10,0) to (10,10), so a
     * measure is also the distance along the route.
     */
    private static Route route() {
        Route route = new Route();
        route.points = geometry(GeometryType.LINEM, 0, 0, 10, 0, 10, 10).points;
        route.measures = new double[] {0, 10, 20};
        return route;
    }

    @Test
    public void catalogue() {
        assertEquals(Arrays.asList("World", "SA"), analyst.getDatasourceNames());
        // containsAll rather than equality, because other tests add datasets to SA in no fixed
        // order.
        assertTrue(analyst.getDatasetNames("SA").containsAll(Arrays.asList("points", "regions", "dem", "events")));
        assertEquals(DatasetType.GRID, analyst.getDatasetInfo("SA", "dem").type);
        assertEquals("SA", analyst.getDatasetInfo("SA", "dem").dataSourceName);
    }

    @Test
    public void bufferGeometriesWithAndWithoutCoordinateSystem() {
        BufferAnalystParameter parameter = new BufferAnalystParameter();
        parameter.distance = 2;
        GeometrySpatialAnalystResult plain = analyst.buffer(point(1, 1), parameter, null);
        assertTrue(plain.succeed);
        assertEquals(new Rectangle2D(-1, -1, 3, 3), plain.resultGeometry.getBounds());
        PrjCoordSys prj = new PrjCoordSys();
        prj.epsgCode = 3857;
        GeometryWithPrjCoordSys withPrj = new GeometryWithPrjCoordSys(square(0, 0, 1), prj);
        // The unit square 0..1 grows by 2 on each side, giving -2..3.
        assertEquals(new Rectangle2D(-2, -2, 3, 3), analyst.buffer(withPrj, parameter, null).resultGeometry.getBounds());
    }

    @Test
    public void bufferDataset() {
        BufferResultSetting setting = new BufferResultSetting();
        setting.dataReturnOption = option("buffered@SA");
        // Buffering the regions dataset with DATASET_ONLY must create buffered in SA with the
        // source's REGION type.
        assertEquals("buffered@SA", analyst.buffer("regions@SA", null, new BufferAnalystParameter(), setting).dataset);
        assertEquals(DatasetType.REGION, typeOf("buffered"));
        assertTrue(analyst.getDatasetNames("SA").contains("buffered"));
    }

    @Test
    public void overlayTwoDatasets() {
        DatasetOverlayResultSetting s = new DatasetOverlayResultSetting();
        assertEquals("regions_clip@SA", analyst.clip("regions@SA", null, "points@SA", null, s).dataset);
        assertEquals("regions_erase@SA", analyst.erase("regions@SA", null, "points@SA", null, s).dataset);
        assertEquals("regions_identity@SA", analyst.identity("regions@SA", null, "points@SA", null, s).dataset);
        assertEquals("regions_intersect@SA", analyst.intersect("regions@SA", null, "points@SA", null, s).dataset);
        assertEquals("regions_union@SA", analyst.union("regions@SA", null, "points@SA", null, s).dataset);
        assertEquals("regions_update@SA", analyst.update("regions@SA", null, "points@SA", null, s).dataset);
        assertEquals("regions_xor@SA", analyst.xor("regions@SA", null, "points@SA", null, s).dataset);
        assertEquals(DatasetType.REGION, typeOf("regions_xor"));
    }

    @Test
    public void datasetsOfTwoProvidersAreRefused() {
        // Every method on this proxy returns the list ["Other"], which makes it report a
        // datasource named Other. The analyst therefore sees Other@Other as belonging to a second
        // provider.
        SpatialAnalystProvider other = (SpatialAnalystProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SpatialAnalystProvider.class}, (p, method, args) -> Arrays.asList("Other"));
        SpatialAnalystImpl both = new SpatialAnalystImpl(new StubContainer().provider(provider).provider(other));
        // Overlay inputs from two providers are rejected inside the result rather than by an
        // exception.
        DatasetSpatialAnalystResult result = both.union("regions@SA", null, "Other@Other", null,
                new DatasetOverlayResultSetting());
        assertFalse(result.succeed);
        assertEquals("The datasets belong to different providers.", result.message);
        BufferResultSetting setting = new BufferResultSetting();
        setting.dataReturnOption = option("result@Other");
        // A result datasource that belongs to a different provider than the source dataset is also
        // refused.
        result = both.buffer("regions@SA", null, new BufferAnalystParameter(), setting);
        assertEquals("The result datasource is not in the provider of the source dataset.", result.message);
    }

    @Test
    public void overlayDatasetWithRegions() {
        DatasetOverlayResultSetting s = new DatasetOverlayResultSetting();
        s.dataReturnOption = option("cut@SA");
        // Clipping the points dataset with a region keeps the POINT type of the source in the
        // result.
        assertEquals("cut@SA", analyst.clip("points@SA", null, new Geometry[] {square(0, 0, 2)}, s).dataset);
        assertEquals(DatasetType.POINT, typeOf("cut"));
        DatasetSpatialAnalystResult result = analyst.clip("points@SA", null,
                new Geometry[] {geometry(GeometryType.REGION, 0, 0, 1, 1)}, s);
        assertFalse(result.succeed);
        assertEquals("A region needs at least three points.", result.message);
    }

    @Test
    public void overlayTwoGeometries() {
        // The squares [0,2] and [1,3] overlap in [1,2] on each axis, so the intersection is
        // bounded by 1..2. Their union spans 0..3.
        assertEquals(new Rectangle2D(1, 1, 2, 2), analyst.intersect(square(0, 0, 2), square(1, 1, 2), null)
                .resultGeometry.getBounds());
        assertEquals(new Rectangle2D(0, 0, 3, 3), analyst.union(square(0, 0, 2), square(1, 1, 2), null)
                .resultGeometry.getBounds());
    }

    @Test
    public void thiessenPolygonsFromDatasetAndPoints() {
        ProximityAnalystParameterForDatasetInput input = new ProximityAnalystParameterForDatasetInput();
        input.inputDatasetName = "points";
        input.inputDatasourceName = "SA";
        // With createResultDataset set, the polygons are stored as thiessen in SA as well as
        // returned; there is one region for each of the three points.
        input.createResultDataset = true;
        input.resultDatasetName = "thiessen";
        input.resultDatasourceName = "SA";
        ProximityAnalystResult result = analyst.createThiessenPolygon(input);
        assertEquals(3, result.regions.length);
        assertEquals("thiessen", result.datasetName);
        assertTrue(analyst.getDatasetNames("SA").contains("thiessen"));
        ProximityAnalystParameterForPointsInput points = new ProximityAnalystParameterForPointsInput();
        points.points = new Point2D[] {new Point2D(0, 0), new Point2D(2, 0)};
        // Plain points create no dataset, so datasetName is null. The second point's cell starts
        // at the bisector x = 1, halfway between x = 0 and x = 2.
        result = analyst.createThiessenPolygon(points);
        assertEquals(new Rectangle2D(1, -1, 3, 1), result.regions[1].getBounds());
        assertNull(result.datasetName);
    }

    @Test
    public void minDistanceFromDatasetAndGeometries() {
        ComputeMinDistanceParameterForDatasetInput input = new ComputeMinDistanceParameterForDatasetInput();
        input.inputDatasetName = "points";
        input.inputDatasourceName = "SA";
        input.referenceDatasetName = "regions";
        input.referenceDatasourceName = "SA";
        input.isCreateResultDataset = true;
        input.resultDatasetName = "distances";
        ComputeDistanceResult result = analyst.computeMinDistance(input);
        // Worked distances to the square 1..3: (0,0) to corner (1,1) is √2, (4,0) to corner (3,1)
        // is √2, and (0,3) to edge x = 1 is 1.
        assertArrayEquals(new double[] {Math.sqrt(2), Math.sqrt(2), 1}, result.distances, DELTA);
        assertEquals("distances", result.datasetName);
        ComputeMinDistanceParameterForGeometriesInput geometries = new ComputeMinDistanceParameterForGeometriesInput();
        geometries.inputGeometries = new Geometry[] {point(6, 7), square(2, 2, 5)};
        geometries.referenceDatasetName = "regions";
        geometries.referenceDatasourceName = "SA";
        // Point (6,7) is 3 and 4 away from corner (3,3), giving 5. square(2,2,5) overlaps the
        // region, giving 0.
        assertArrayEquals(new double[] {5, 0}, analyst.computeMinDistance(geometries).distances, DELTA);
    }

    @Test
    public void isolinesAndIsoregions() {
        ExtractParameter parameter = new ExtractParameter();
        parameter.interval = 1;
        // With no result setting, the isoline dataset is named after the source plus _isoline in
        // SA, and has LINE type.
        assertEquals("points_isoline@SA", analyst.extractIsoline("points@SA", null, "Z", 1, parameter, null).dataset);
        assertEquals(DatasetType.LINE, typeOf("points_isoline"));
        // A bare result name goes to the source's datasource SA. Isolines from loose points have
        // no source datasource, so frompoints lands in World.
        assertEquals("iso@SA", analyst.extractIsoregion("points@SA", parameter, option("iso")).dataset);
        assertEquals(DatasetType.REGION, typeOf("iso"));
        Point2D[] points = {new Point2D(0, 0), new Point2D(1, 1)};
        assertEquals("frompoints@World", analyst.extractIsoline(points, new double[] {1, 2}, 1, parameter,
                option("frompoints")).dataset);
        // The returned sign is split at @ into name and datasource, so the store can be checked
        // wherever the default name was put.
        String[] isoregion = analyst.extractIsoregion(points, new double[] {1, 2}, 1, parameter, null).dataset.split("@");
        assertEquals(DatasetType.REGION, stub.store.dataset(isoregion[1], isoregion[0]).info.type);
    }

    @Test
    public void interpolations() {
        InterpolationParameter[] parameters = {new InterpolationDensityParameter(), new InterpolationIDWParameter(),
                new InterpolationSimpleKrigingParameter(), new InterpolationUniversalKrigingParameter(),
                new InterpolationRBFParameter()};
        // Even indices (density, simple kriging, RBF) read the points dataset, and odd ones (IDW,
        // universal kriging) take two loose points. This covers both input paths, and each must
        // yield a GRID dataset named grid0 to grid4.
        for (int i = 0; i < parameters.length; i++) {
            if (i % 2 == 0) {
                parameters[i].inputDatasetName = "points";
                parameters[i].inputDatasourceName = "SA";
            } else {
                parameters[i].inputPoints = new Point2D[] {new Point2D(0, 0), new Point2D(1, 1)};
            }
            parameters[i].outputDatasetName = "grid" + i;
            parameters[i].outputDatasourceName = "SA";
            InterpolationResult result = analyst.interpolate(parameters[i]);
            assertTrue(result.succeed);
            assertEquals("grid" + i, result.resultDatasetInfo.name);
            assertEquals(DatasetType.GRID, result.resultDatasetInfo.type);
        }
    }

    @Test
    public void generateSpatialData() {
        GenerateSpatialDataParameter parameter = new GenerateSpatialDataParameter();
        parameter.routeDataset = "roads@SA";
        parameter.eventTable = "events";
        parameter.measureField = "M";
        // Locating events of the events table along the LINEM roads dataset must yield a POINT
        // dataset.
        assertEquals("located@SA", analyst.generateSpatialData(parameter, option("located@SA")).dataset);
        assertEquals(DatasetType.POINT, typeOf("located"));
    }

    @Test
    public void locatePointAndLineOnRoute() {
        // Measure 15 lies 5 past the vertex (10,0) with measure 10 on the rising leg, so the point
        // is (10,5). Measures 5..15 run from (5,0) through the corner to (10,5).
        assertEquals(new Point2D(10, 5), analyst.locatePoint(route(), 15, 0, false).resultGeometry.points[0]);
        Geometry line = analyst.locateLine(route(), 5, 15).resultGeometry;
        assertArrayEquals(new Point2D[] {new Point2D(5, 0), new Point2D(10, 0), new Point2D(10, 5)}, line.points);
    }

    @Test
    public void measureAtPoint() {
        // (10.5,4) is 0.5 off the leg x = 10, within the tolerance of 1. It projects to (10,4),
        // whose measure is 10 + 4 = 14.
        assertEquals(14, analyst.calculateMeasureAtPoint(route(), new Point2D(10.5, 4), 1, false).measure, DELTA);
    }

    @Test
    public void geoRelationAsFeaturesAndIds() {
        GeoRelationParameter parameter = new GeoRelationParameter();
        parameter.sourceFilter = new QueryParameter();
        parameter.sourceFilter.name = "regions@SA";
        parameter.referenceFilter = new QueryParameter();
        parameter.referenceFilter.name = "spots@SA";
        parameter.returnFeature = true;
        // The first entry is the relation for the single region; with returnFeature it holds the
        // matching spots as features.
        GeoRelationResult<?> result = analyst.geoRelation(parameter)[0];
        assertEquals(2, result.count);
        assertEquals(new Point2D(3, 1), ((Feature) result.result[1]).geometry.points[0]);
        assertEquals(1, ((Feature) result.source).ID);
        parameter.returnFeature = false;
        // Without returnFeature the same matches come back as IDs, here the first and third spots.
        assertArrayEquals(new Integer[] {1, 3}, analyst.geoRelation(parameter)[0].result);
    }

    @Test
    public void aspectSlopeAndCurvature() {
        TerrainAnalystSetting setting = new TerrainAnalystSetting();
        assertEquals("aspect@SA", analyst.calculateAspect("dem@SA", setting, option("aspect")).dataset);
        // A null result name gives dem_slope; for curvature, the profile argument, the default
        // dem_plan and the option's mean name come back in that order.
        assertEquals("dem_slope@SA", analyst.calculateSlope("dem@SA", setting, SlopeType.DEGREE, 1, option(null))
                .dataset);
        List<DatasetSpatialAnalystResult> curvature = analyst.calculateCurvature("dem@SA", 1, "profile", null,
                option("mean"));
        assertEquals("profile@SA", curvature.get(0).dataset);
        assertEquals("dem_plan@SA", curvature.get(1).dataset);
        assertEquals("mean@SA", curvature.get(2).dataset);
    }

    @Test
    public void surfaceAreaAndDistance() {
        // The 3 by 3 square and the 3-4-5 line expect exactly their planar values, 9 and 5.
        assertEquals(9, analyst.computeSurfaceArea("dem@SA", square(0, 0, 3)), DELTA);
        assertEquals(5, analyst.computeSurfaceDistance("dem@SA", geometry(GeometryType.LINE, 0, 0, 3, 4)), DELTA);
    }

    @Test
    public void valleyAndRidgeLines() {
        assertEquals("valley@SA", analyst.extractValleyLine("dem@SA", null, "SA", "valley", true).dataset);
        assertEquals("ridge@SA", analyst.extractRidgeLine("dem@SA", null, "SA", "ridge", true).dataset);
        assertEquals(DatasetType.LINE, typeOf("ridge"));
    }

    @Test
    public void mapAlgebraExpression() {
        // The expression refers to the grid as [SA.dem]; the result is written as doubled in SA.
        assertEquals("doubled@SA", analyst.executeMathAnalystExpression("[SA.dem] * 2", null, false, false, "SA",
                "doubled", true).dataset);
    }

    @Test
    public void kernelDensity() {
        DensityAnalystParameterInput input = new DensityAnalystParameterInput();
        input.searchRadius = 2;
        // the provider reads its arguments as (sign, field, result datasource, result name, delete existing)
        assertEquals("density@SA", analyst.kernelDensity(input, "points@SA", "Z", "SA", "density", true).dataset);
        assertEquals(DatasetType.GRID, typeOf("density"));
    }

    @Test
    public void declinedJobsSaySo() {
        // Unsupported jobs either throw UnsupportedOperationException or report the provider's
        // message in a failed result. The dataset-based locate calls return null instead.
        String profile = "RestSpatialAnalystProvider does not support profile calculation.";
        assertEquals(profile, assertThrows(UnsupportedOperationException.class,
                () -> analyst.calculateProfile("dem@SA", square(0, 0, 1), 1)).getMessage());
        assertThrows(UnsupportedOperationException.class, () -> analyst.calculateProfile("dem@SA", "line", 1));
        assertEquals(profile, analyst.calculatePlumbProfile(null, null, null, "dem@SA", false).message);
        assertThrows(UnsupportedOperationException.class, () -> analyst.deleteDataset("SA", "dem"));
        assertThrows(UnsupportedOperationException.class,
                () -> analyst.costPathLine("dem@SA", null, null, null, 0, null, 0, 0));
        assertThrows(UnsupportedOperationException.class, () -> analyst.cutFill("dem@SA", "dem@SA", "r", true, true));
        assertThrows(UnsupportedOperationException.class, () -> analyst.cutFill("dem@SA", null, 1, "r", true, true));
        assertThrows(UnsupportedOperationException.class,
                () -> analyst.cutFill("dem@SA", null, 1, true, "r", true, true));
        assertThrows(UnsupportedOperationException.class, () -> analyst.cutFill("dem@SA", 1, true, null));
        assertEquals("RestSpatialAnalystProvider does not support flood analysis.",
                analyst.flood("dem@SA", 1, null).message);
        assertNull(analyst.locatePoint("SA", "roads", "1", 1, 0, false));
        assertNull(analyst.locateLine("SA", "roads", "1", 1, 2));
    }

    @Test
    public void errorPaths() {
        // A dataset sign without @ fails in the result with a message naming the expected form.
        DatasetSpatialAnalystResult result = analyst.buffer("points", null, null, new BufferResultSetting());
        assertFalse(result.succeed);
        assertEquals("Invalid dataset sign \"points\": expected \"dataset@datasource\".", result.message);
        // A bare analyst given a null component context refuses it with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new SpatialAnalystImpl().setComponentContext(null));
        // Terrain operations check the dataset type and report a non-GRID source in the result.
        result = analyst.calculateAspect("points@SA", null, option(null));
        assertFalse(result.succeed);
        assertEquals("points is no GRID dataset", result.message);
    }
}
