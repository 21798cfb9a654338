/*
 * Runs a demonstration against the REST service root URL given as the only command-line argument,
 * exercising the data, spatial analysis, map, transportation network and realspace scene services
 * one after another. Each step builds its own provider setting from the same root URL, either
 * wraps the provider in a component (data, spatial, network) or calls it directly (map,
 * realspace), prints its results to standard output and disposes what it built. The steps share no
 * state. An exception in any step ends the run before the later steps.
 */
package com.torrerio.services.example;

import java.util.Arrays;
import java.util.List;

import com.torrerio.services.components.DataConfig;
import com.torrerio.services.components.DataContext;
import com.torrerio.services.components.commontypes.BufferAnalystParameter;
import com.torrerio.services.components.commontypes.DatasetInfo;
import com.torrerio.services.components.commontypes.DatasetType;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometryType;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.Path;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.ReturnType;
import com.torrerio.services.components.commontypes.StatisticMode;
import com.torrerio.services.components.impl.DataImpl;
import com.torrerio.services.components.impl.SpatialAnalystImpl;
import com.torrerio.services.components.impl.TransportationAnalystImpl;
import com.torrerio.services.components.spi.DataProvider;
import com.torrerio.services.providers.RestDataProvider;
import com.torrerio.services.providers.RestDataProviderSetting;
import com.torrerio.services.providers.RestMapProvider;
import com.torrerio.services.providers.RestMapProviderSetting;
import com.torrerio.services.providers.RestRealspaceProvider;
import com.torrerio.services.providers.RestRealspaceProviderSetting;
import com.torrerio.services.providers.RestSpatialAnalystProvider;
import com.torrerio.services.providers.RestSpatialAnalystProviderSetting;
import com.torrerio.services.providers.RestTransportationAnalystProvider;
import com.torrerio.services.providers.RestTransportationAnalystProviderSetting;
import com.torrerio.services.stubs.StubContainer;

/**
 * Uses the library as a host would, against a GIS REST service. Usage: Example http://localhost:8090/rest
 */
public class Example {

    /**
     * Every step reads args[0], so running with no argument fails with
     * ArrayIndexOutOfBoundsException before any request is sent.
     */
    public static void main(String[] args) throws Exception {
        data(args[0]);
        spatial(args[0]);
        map(args[0]);
        network(args[0]);
        realspace(args[0]);
    }

    static void data(String rootUrl) throws Exception {
        RestDataProviderSetting setting = new RestDataProviderSetting();
        setting.restServiceRootURL = rootUrl;
        List<DataProvider> providers = Arrays.<DataProvider>asList(new RestDataProvider(setting));
        // The config's editable flag is set to true because the steps below create a dataset and
        // add features through this component.
        DataImpl data = new DataImpl(new DataContext(providers, new DataConfig(true)));
        // The first datasource the service reports is used; if the service reports none, get(0)
        // throws IndexOutOfBoundsException.
        String datasource = data.getDatasourceInfos().get(0).name;
        DatasetInfo info = new DatasetInfo();
        // The dataset is never deleted, so the millisecond timestamp suffix keeps each run's
        // dataset name distinct from those left by earlier runs.
        info.name = "Cities" + System.currentTimeMillis();
        info.type = DatasetType.POINT;
        System.out.println("created " + info.name + "@" + datasource + ": " + data.createDataset(datasource, info));
        // Seeds two points whose POP values are used by the queries below: Rome with 2800000 and
        // Oslo with 700000.
        data.addFeatures(datasource, info.name, Arrays.asList(city("Rome", 12.5, 41.9, 2800000),
                city("Oslo", 10.7, 59.9, 700000)));
        // For this query form, the dataset is named inside the QueryParameter through its name
        // field, not as a separate argument.
        QueryParameter sql = new QueryParameter();
        sql.name = info.name;
        // Of the two seeded cities only Rome passes, since 2800000 > 1000000 and 700000 is not.
        sql.attributeFilter = "POP > 1000000";
        print("by SQL " + sql.attributeFilter, data.getFeature(datasource, sql));
        // Read as the label gives it, the box runs from (0, 50) to (20, 70). Oslo at (10.7, 59.9)
        // falls inside it and Rome at (12.5, 41.9) falls below it.
        print("in bounds (0,50)-(20,70)", data.getFeature(datasource, info.name, new Rectangle2D(0, 50, 20, 70), null));
        // Summing POP over the two seeded features gives 2800000 + 700000 = 3500000.
        System.out.println("total POP: " + data.statistic(datasource, info.name, "POP", StatisticMode.SUM));
        data.dispose();
    }

    static void spatial(String rootUrl) {
        RestSpatialAnalystProviderSetting setting = new RestSpatialAnalystProviderSetting();
        setting.restServiceRootURL = rootUrl;
        SpatialAnalystImpl analyst = new SpatialAnalystImpl(
                new StubContainer().provider(new RestSpatialAnalystProvider(setting)));
        BufferAnalystParameter parameter = new BufferAnalystParameter();
        parameter.distance = 1;
        // Only the point geometry is used, so the population passed here does not matter.
        Geometry rome = city("Rome", 12.5, 41.9, 0).geometry;
        // A buffer of distance 1 around a single point reaches about one unit out on each side, so
        // the printed bounds come near (11.5, 40.9)-(13.5, 42.9).
        Rectangle2D buffer = analyst.buffer(rome, parameter, null).resultGeometry.getBounds();
        System.out.println("buffer of Rome by 1: (" + buffer.getLeft() + ", " + buffer.getBottom() + ")-("
                + buffer.getRight() + ", " + buffer.getTop() + ")");
        analyst.dispose();
    }

    static void map(String rootUrl) {
        RestMapProviderSetting setting = new RestMapProviderSetting();
        setting.restServiceRootURL = rootUrl;
        RestMapProvider maps = new RestMapProvider(setting);
        System.out.println("maps: " + maps.getNames());
        // Starts from the service's default parameters for the first listed map, then overrides
        // only the viewer and the return type before requesting the image.
        MapParameter view = maps.getDefaultMapParameter(maps.getNames().get(0));
        view.viewer = new Rectangle(0, 0, 400, 300);
        // BINARY is chosen because the next lines read the image bytes from image.imageData.
        view.returnType = ReturnType.BINARY;
        MapImage image = maps.getMapImage(view, new ImageOutputOption());
        System.out.println("image of map " + view.name + ": " + image.imageData.length + " bytes of PNG");
        maps.dispose();
    }

    static void network(String rootUrl) {
        RestTransportationAnalystProviderSetting setting = new RestTransportationAnalystProviderSetting();
        setting.restServiceRootURL = rootUrl;
        // The analyst is built without arguments, and its context is supplied through
        // setComponentContext before the first query.
        TransportationAnalystImpl network = new TransportationAnalystImpl();
        network.setComponentContext(new StubContainer().provider(new RestTransportationAnalystProvider(setting)));
        String name = network.getNetworkDataNames()[0];
        Point2D[] ends = {new Point2D(0, 0), new Point2D(200, 100)};
        // false is passed for hasLeastEdgeCount. Only the first returned path is printed.
        Path path = network.findPath(ends, false, name, null).get(0);
        System.out.println("best path on " + name + " from (0,0) to (200,100): weight " + path.weight);
        network.dispose();
    }

    static void realspace(String rootUrl) throws Exception {
        RestRealspaceProviderSetting setting = new RestRealspaceProviderSetting();
        setting.restServiceRootURL = rootUrl;
        RestRealspaceProvider realspace = new RestRealspaceProvider(setting);
        // Each scene name is queried again for its info, so a service with N scenes receives N + 1
        // requests.
        for (String scene : realspace.getSceneNames()) {
            System.out.println("scene " + scene + ": " + realspace.getSceneInfo(scene).layers.size() + " layers");
        }
        realspace.dispose();
    }

    /**
     * Builds a one-part point feature. parts {1} says the single part holds one point, matching
     * how Geometry counts points per part. POP is stored as a string, e.g. "2800000".
     */
    private static Feature city(String name, double x, double y, int population) {
        Feature feature = new Feature();
        feature.fieldNames = new String[] {"NAME", "POP"};
        feature.fieldValues = new String[] {name, String.valueOf(population)};
        feature.geometry = new Geometry();
        feature.geometry.type = GeometryType.POINT;
        feature.geometry.parts = new int[] {1};
        feature.geometry.points = new Point2D[] {new Point2D(x, y)};
        return feature;
    }

    /**
     * Prints each feature's ID followed by its field values in fieldNames order.
     */
    private static void print(String title, List<Feature> features) {
        System.out.println(title + ":");
        for (Feature feature : features) {
            System.out.println("  " + feature.ID + " " + Arrays.toString(feature.fieldValues));
        }
    }
}
