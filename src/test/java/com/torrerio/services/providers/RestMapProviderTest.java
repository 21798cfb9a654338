/*
 * Runs RestMapProvider against a local REST service from GisRestServiceStub. Before any provider
 * is created, two datasets are added to the service's map World: Roads with two lines and Shops
 * with three named points, all within 0..10. Most tests share one provider with caching off. Tests
 * that need caching or a fresh first call build their own provider and dispose of it. Expected
 * bounds, distances and query hits are worked out from those geometries.
 */
package com.torrerio.services.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torrerio.services.components.commontypes.DatasetInfo;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometryType;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.MeasureParameter;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.QueryParameterSet;
import com.torrerio.services.components.commontypes.QueryResult;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.ResourceParameter;
import com.torrerio.services.components.commontypes.ResourceType;
import com.torrerio.services.components.commontypes.ReturnType;
import com.torrerio.services.components.commontypes.SpatialQueryMode;
import com.torrerio.services.components.commontypes.Style;
import com.torrerio.services.components.commontypes.TrackingLayer;
import com.torrerio.services.stubs.GisRestServiceStub;
import com.torrerio.services.stubs.StubContainer;

public class RestMapProviderTest {

    /**
     * Site prefix matched against URLs of files written under the output directory.
     */
    private static final String SITE = "http://site/out/";
    private static final ImageOutputOption PNG = new ImageOutputOption();
    private static GisRestServiceStub stub;
    private static RestMapProvider provider;
    private static File output;

    @BeforeClass
    public static void start() throws Exception {
        stub = GisRestServiceStub.start(0);
        // A temporary output directory for cached images and resources.
        output = Files.createTempDirectory("maps").toFile();
        // Each feature gets one NAME field; Roads spans 0..10 both ways, and Shops spans x 2..9
        // and y 1..8.
        add("Roads", geometry(GeometryType.LINE, 0, 0, 10, 0), "Main", geometry(GeometryType.LINE, 0, 5, 10, 10),
                "High");
        add("Shops", geometry(GeometryType.POINT, 2, 1), "bakery", geometry(GeometryType.POINT, 8, 8), "bank",
                geometry(GeometryType.POINT, 9, 2), "bank");
        provider = new RestMapProvider();
        // The shared provider runs with caching off.
        provider.setProviderContext(new StubContainer().config(setting(stub.getRootUrl(), false)));
    }

    @AfterClass
    public static void stop() {
        // Disposed before the service stops.
        provider.dispose();
        stub.stop();
    }

    private static RestMapProviderSetting setting(String url, boolean useCache) {
        RestMapProviderSetting setting = new RestMapProviderSetting();
        setting.restServiceRootURL = url;
        setting.useCache = useCache;
        setting.outputPath = output.getPath();
        setting.outputSite = SITE;
        return setting;
    }

    /**
     * Arguments alternate between a geometry and its NAME value; each pair becomes one feature in
     * the named dataset of map World.
     */
    private static void add(String dataset, Object... geometriesAndNames) {
        DatasetInfo info = new DatasetInfo();
        info.name = dataset;
        List<Feature> features = new ArrayList<Feature>();
        for (int i = 0; i < geometriesAndNames.length; i += 2) {
            Feature feature = new Feature();
            feature.geometry = (Geometry) geometriesAndNames[i];
            feature.fieldNames = new String[] {"NAME"};
            feature.fieldValues = new String[] {(String) geometriesAndNames[i + 1]};
            features.add(feature);
        }
        stub.store.addDataset("World", info).add(features);
    }

    private static Geometry geometry(GeometryType type, double... xy) {
        Geometry geometry = new Geometry();
        geometry.type = type;
        geometry.points = new Point2D[xy.length / 2];
        for (int i = 0; i < geometry.points.length; i++) {
            geometry.points[i] = new Point2D(xy[2 * i], xy[2 * i + 1]);
        }
        // A single part holding all points.
        geometry.parts = new int[] {geometry.points.length};
        return geometry;
    }

    /**
     * The default World parameter with the viewer size and return type replaced.
     */
    private static MapParameter view(int width, int height, ReturnType returnType) {
        MapParameter param = provider.getDefaultMapParameter("World");
        param.viewer = new Rectangle(0, 0, width, height);
        param.returnType = returnType;
        return param;
    }

    /**
     * Compares left, bottom, right and top within 1e-6.
     */
    private static void assertBounds(Rectangle2D bounds, double... expected) {
        assertArrayEquals(expected, new double[] {bounds.getLeft(), bounds.getBottom(), bounds.getRight(),
            bounds.getTop()}, 1e-6);
    }

    private static BufferedImage read(byte[] bytes) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    @Test
    public void listsMaps() {
        assertEquals(Arrays.asList("World"), provider.getNames());
    }

    @Test
    public void defaultMapParameterHasLayersFromTheDatasets() {
        MapParameter param = provider.getMapParameter("World");
        assertEquals("World", param.name);
        assertBounds(param.bounds, 0, 0, 10, 10);
        assertEquals(4326, param.prjCoordSys.epsgCode);
        List<String> names = new ArrayList<String>();
        for (Layer layer : param.layers) {
            names.add(layer.name);
        }
        // Layer names take the form dataset@map, and Landuse@World is expected ahead of the two
        // datasets added here.
        assertEquals(Arrays.asList("Landuse@World", "Roads@World", "Shops@World"), names);
        // The Shops layer bounds enclose its points (2,1), (8,8) and (9,2).
        assertBounds(param.layers.get(2).bounds, 2, 1, 9, 8);
    }

    @Test
    public void mapImageAsBinaryBufferedImageAndUrl() throws Exception {
        MapImage binary = provider.getMapImage(view(300, 200, ReturnType.BINARY), PNG);
        assertEquals(200, read(binary.imageData).getHeight());
        // A 300 × 200 viewer is 1.5 times wider than tall, so the 10 × 10 map widens to 15 centred
        // on x = 5, giving -2.5..12.5.
        assertBounds(binary.mapParam.viewBounds, -2.5, 0, 12.5, 10);
        assertEquals(300, provider.getMapImage(view(300, 200, ReturnType.BUFFEREDIMAGE), PNG).image.getWidth());
        String url = provider.getMapImage(view(300, 200, ReturnType.URL), PNG).imageUrl;
        // A URL result points at the service's image endpoint with the view bounds as a query
        // parameter, and reading it back gives the 200 pixel height.
        assertTrue(url, url.startsWith(stub.getRootUrl() + "/maps/World/image.png?") && url.contains("viewBounds="));
        assertEquals(200, ImageIO.read(new URL(url)).getHeight());
    }

    @Test
    public void highlightImage() throws Exception {
        // With no return type set, the test reads the result through its image URL.
        MapParameter param = view(120, 80, null);
        param.trackingLayer = new TrackingLayer();
        param.trackingLayer.highlightTargets.add(geometry(GeometryType.POINT, 2, 1));
        // under a locale with a decimal comma: the view's center goes with points all the same
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            MapImage image = provider.getMapImage(param, PNG);
            assertEquals(120, ImageIO.read(new URL(image.imageUrl)).getWidth());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void viewEntireOfALayerIsCached() throws Exception {
        // The whole Shops layer is shown by its bounds, 2..9 by 1..8, a square that fits the
        // square viewer unchanged.
        MapImage image = provider.viewEntire("Shops@World", view(200, 200, ReturnType.BINARY), PNG);
        assertBounds(image.mapParam.viewBounds, 2, 1, 9, 8);
        // Exactly one file is written, under World/200x200 in the output path.
        File[] cached = new File(output, "World/200x200").listFiles();
        assertEquals(1, cached.length);
        assertArrayEquals(Files.readAllBytes(cached[0].toPath()), image.imageData);
        // A second call returns the same bytes.
        assertArrayEquals(image.imageData,
                provider.viewEntire("Shops@World", view(200, 200, ReturnType.BINARY), PNG).imageData);
        assertEquals(200, provider.viewEntire("Shops@World", view(200, 200, ReturnType.BUFFEREDIMAGE), PNG).image
                .getWidth());
        // FILEURI returns the cached file's absolute path.
        assertEquals(cached[0].getAbsolutePath(),
                provider.viewEntire("Shops@World", view(200, 200, ReturnType.FILEURI), PNG).imageUrl);
    }

    @Test
    public void overview() {
        // The overview shows the full 0..10 map at the requested 100 pixel width.
        assertBounds(provider.getOverview(view(100, 100, null), PNG).viewBounds, 0, 0, 10, 10);
        assertEquals(100, provider.getOverview(view(100, 100, null), PNG).viewer.getWidth());
    }

    @Test
    public void symbolResourceIsWrittenUnderOutputPath() throws Exception {
        ResourceParameter resource = new ResourceParameter();
        resource.type = ResourceType.SYMBOLMARKER;
        resource.style = new Style();
        resource.width = 16;
        resource.height = 12;
        String url = provider.getResource("World", resource);
        // The URL is the site plus a path under resources/World/SYMBOLMARKER/.
        assertTrue(url, url.startsWith(SITE + "resources/World/SYMBOLMARKER/"));
        // Swapping the site prefix for the output directory finds the written file, 12 pixels high
        // as requested.
        assertEquals(12, ImageIO.read(new File(output, url.substring(SITE.length()))).getHeight());
    }

    @Test
    public void measuresDistanceAndArea() {
        Point2D[] points = {new Point2D(0, 0), new Point2D(3, 4), new Point2D(3, 0)};
        // The path (0,0) -> (3,4) -> (3,0) measures 5 + 4 = 9, and the same points form a right
        // triangle with legs 3 and 4, so the area is 6.
        assertEquals(9, provider.measureDistance("World", points, new MeasureParameter()).distance, 1e-9);
        assertEquals(6, provider.measureArea("World", points, new MeasureParameter()).area, 1e-9);
    }

    /**
     * NAME values of the first recordset's features, in the order returned.
     */
    private static List<String> names(QueryResult result) {
        List<String> names = new ArrayList<String>();
        for (Feature feature : result.recordsets[0].features) {
            names.add(feature.fieldValues[0]);
        }
        return names;
    }

    @Test
    public void queriesBySqlBoundsDistanceGeometryAndNearest() {
        QueryParameterSet shops = new QueryParameterSet();
        shops.queryParams = new QueryParameter[] {new QueryParameter()};
        shops.queryParams[0].name = "Shops@World";
        Geometry corner = geometry(GeometryType.POINT, 10, 10);
        // Bounds of 0..9 by 0..3 hold (2,1), and (9,2) on the right edge, but not (8,8).
        assertEquals(Arrays.asList("bakery", "bank"), names(provider.queryByBounds("World",
                new Rectangle2D(0, 0, 9, 3), shops)));
        // From (10,10) within 3 only (8,8), about 2.83 away, qualifies; (9,2) is about 8.06 away.
        assertEquals(Arrays.asList("bank"), names(provider.queryByDistance("World", corner, 3, shops)));
        // From (3,3) within 5 the nearest is the bakery at (2,1), about 2.24 away.
        assertEquals(Arrays.asList("bakery"),
                names(provider.findNearest("World", geometry(GeometryType.POINT, 3, 3), 5, shops)));
        // The triangle (7,0), (10,3), (7,3) meets (9,2) on its edge from (7,0) to (10,3) and
        // misses the other two points.
        assertEquals(Arrays.asList("bank"), names(provider.queryByGeometry("World",
                geometry(GeometryType.REGION, 7, 0, 10, 3, 7, 3), SpatialQueryMode.INTERSECT, shops)));
        // The attribute filter alone selects both points named bank.
        shops.queryParams[0].attributeFilter = "NAME = 'bank'";
        assertEquals(Arrays.asList("bank", "bank"), names(provider.queryBySQL("World", shops)));
    }

    @Test
    public void dynamicProjections() {
        MapParameter param = view(200, 200, ReturnType.URL);
        List<PrjCoordSys> prjCoordSyses = provider.getDynamicPrjCoordsyses("World");
        assertEquals(3857, prjCoordSyses.get(1).epsgCode);
        param.dynamicProjection = true;
        param.prjCoordSys = prjCoordSyses.get(1);
        // Under EPSG 3857 the map's top, latitude 10 in EPSG 4326, becomes a Web Mercator northing
        // of about 1118889.97.
        assertEquals(1118889.97, provider.viewEntire(null, param, PNG).mapParam.viewBounds.getTop(), 0.01);
    }

    @Test
    public void chartFeatureInfoSpecsAsFirstCall() {
        // A fresh provider whose first call is getChartFeatureInfoSpecs.
        RestMapProvider fresh = new RestMapProvider(setting(stub.getRootUrl(), false));
        assertEquals("SHOPS", fresh.getChartFeatureInfoSpecs().get(2).acronym);
    }

    @Test
    public void clearCacheDropsCachedAnswers() {
        // Its own provider with caching on, disposed in the finally block.
        RestMapProvider cached = new RestMapProvider(setting(stub.getRootUrl(), true));
        MapParameter param = cached.getDefaultMapParameter("World");
        assertBounds(cached.getOverview(param, PNG).viewBounds, 0, 0, 10, 10);
        // Adds a point at (20,20) after the first overview has been cached.
        add("Parks", geometry(GeometryType.POINT, 20, 20), "far");
        try {
            // The cached answer still shows 0..10.
            assertBounds(cached.getOverview(param, PNG).viewBounds, 0, 0, 10, 10);
            cached.clearCache("World", null);
            // After clearCache the new dataset widens the bounds to 0..20.
            assertBounds(cached.getOverview(param, PNG).viewBounds, 0, 0, 20, 20);
        } finally {
            // Removes Parks so that other tests see only the datasets added at startup.
            stub.store.removeDataset("World", "Parks");
            cached.dispose();
        }
    }

    @Test
    public void rejectsUnknownMapNullParameterAndEmptyServiceUrl() {
        // An unknown map name gives null here, but getMapImage rejects it with an
        // IllegalArgumentException.
        assertNull(provider.getMapParameter("Nowhere"));
        MapParameter unknown = view(10, 10, null);
        unknown.name = "Nowhere";
        assertThrows(IllegalArgumentException.class, () -> provider.getMapImage(unknown, PNG));
        assertThrows(IllegalArgumentException.class, () -> provider.getOverview(null, PNG));
        // A root URL of " / " fails with an IllegalStateException once getNames is called.
        assertThrows(IllegalStateException.class, () -> new RestMapProvider(setting(" / ", false)).getNames());
    }
}
