/*
 * Serves each StubStore datasource as a map whose layer and map bounds are unions of feature
 * bounding boxes, falling back to the world extent when they are empty or have zero width or
 * height. Images are blank in-memory images of the requested size, encoded as PNG or JPG. The
 * highlight, overview and symbol answers only point back to that image URL. Tracking layers are
 * kept as raw request bodies under sequential ids in a map held by this handler. Distance sums the
 * segments between consecutive points. Area is the absolute shoelace sum over the ring closed back
 * to the first point. Queries measure the gap between bounding boxes: FindNearest keeps the single
 * closest feature within distance, and other modes keep every feature whose gap is at most
 * distance, with a negative distance treated as 0.
 */
package com.torrerio.services.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.Overview;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.QueryParameterSet;
import com.torrerio.services.components.commontypes.QueryResult;
import com.torrerio.services.components.commontypes.Recordset;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.UGCLayer;
import com.torrerio.services.rest.commontypes.MapContent;
import com.torrerio.services.rest.util.JsonConverter;

/**
 * Stand-in for the remote GIS service's map endpoints (/rest/maps/...) that RestMapProvider calls. Each StubStore
 * datasource is a map (EPSG:4326) whose layers are its datasets, bounded by their stored features; queries pick those
 * features. Images are blank PNG/JPG of the requested size (the renderer is not rebuilt).
 */
public class MapEndpoints extends StubHandler {

    private static final Rectangle2D WORLD = new Rectangle2D(-180, -90, 180, 90);
    private static final JsonConverter converter = new JsonConverter();

    private final StubStore store;
    private final Map<String, String> trackingLayers = new HashMap<String, String>();
    private int nextTrackingId = 1;

    public MapEndpoints(StubStore store) {
        this.store = store;
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (path.equals(".json")) {
            JSONArray maps = new JSONArray();
            for (String name : store.datasourceNames()) {
                maps.put(new JSONObject().put("name", name));
            }
            json(exchange, 200, maps);
            return;
        }
        String[] parts = path.substring(1).split("/", 3);
        String map = parts[0].replaceAll("\\.json$", "");
        List<Layer> layers = layers(map);
        String function = parts.length > 1 ? parts[1] : "";
        String root = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/rest/maps/" + map;
        if (parts.length == 1) {
            json(exchange, 200, mapContent(map, layers));
        } else if (function.equals("layers.java")) {
            java(exchange, 200, layers);
        } else if (function.startsWith("image.")) {
            image(exchange, function.substring(6), query);
        } else if (function.equals("trackingLayer.json")) {
            String id = String.valueOf(nextTrackingId++);
            trackingLayers.put(id, body(exchange));
            json(exchange, 200, new JSONObject().put("succeed", true).put("newResourceID", id));
        } else if (function.equals("trackingLayer") && method(exchange, query).equals("DELETE")) {
            json(exchange, 200, new JSONObject().put("succeed", trackingLayers.remove(parts[2]) != null));
        } else if (function.equals("highlightImage.json")) {
            if (!trackingLayers.containsKey(query.get("highlightTargetSetID"))) {
                throw new NoSuchElementException("no highlight target set " + query.get("highlightTargetSetID"));
            }
            String url = root + "/image.png?width=" + query.get("width") + "&height=" + query.get("height");
            json(exchange, 200, new JSONObject().put("imageUrl", url).put("lastModified", System.currentTimeMillis())
                    .put("mapParam", highlightedView(map, layers, query)));
        } else if (function.equals("overview.json")) {
            Overview overview = new Overview();
            overview.mapName = map;
            overview.viewBounds = bounds(layers);
            overview.viewer = viewer(query);
            overview.imageUrl = root + "/image.png?width=" + overview.viewer.getWidth() + "&height="
                    + overview.viewer.getHeight();
            json(exchange, 200, JsonConverter.toJson(overview));
        } else if (function.equals("symbol.json")) {
            String url = root + "/image.png?width=" + query.get("picWidth") + "&height=" + query.get("picHeight");
            json(exchange, 200, new JSONObject().put("resourceImageUrl", url));
        } else if (function.equals("distance.json") || function.equals("area.json")) {
            Point2D[] points = converter.toObject(query.get("point2Ds"), Point2D[].class);
            double distance = 0;
            double area = 0;
            for (int i = 0; i < points.length; i++) {
                Point2D p = points[i];
                Point2D q = points[(i + 1) % points.length];
                distance += i + 1 < points.length ? Math.hypot(q.x - p.x, q.y - p.y) : 0;
                area += (p.x * q.y - q.x * p.y) / 2;
            }
            JSONObject result = new JSONObject().put("unit", query.get("unit"));
            json(exchange, 200, function.startsWith("area") ? result.put("area", Math.abs(area))
                    : result.put("distance", distance));
        } else if (function.equals("queryResults.java")) {
            java(exchange, 200, query(map, new JSONObject(body(exchange))));
        } else if (function.equals("chartFeatureInfoSpecs.json")) {
            JSONArray specs = new JSONArray();
            for (Layer layer : layers) {
                String dataset = layer.name.substring(0, layer.name.indexOf('@'));
                specs.put(new JSONObject().put("code", specs.length() + 1).put("acronym", dataset.toUpperCase())
                        .put("localName", dataset));
            }
            json(exchange, 200, specs);
        } else {
            throw new NoSuchElementException("no resource " + path);
        }
    }

    /**
     * One UGCLayer per dataset of the map's datasource, named dataset@datasource, bounded by its features.
     */
    private List<Layer> layers(String map) {
        List<Layer> layers = new ArrayList<Layer>();
        for (StubStore.Dataset dataset : store.datasource(map).datasets.values()) {
            UGCLayer layer = new UGCLayer();
            layer.name = dataset.info.name + "@" + map;
            for (Feature feature : dataset.features) {
                layer.bounds = Rectangle2D.union(layer.bounds, feature.geometry.getBounds());
            }
            layers.add(layer);
        }
        return layers;
    }

    private static Rectangle2D bounds(List<Layer> layers) {
        Rectangle2D bounds = null;
        for (Layer layer : layers) {
            bounds = Rectangle2D.union(bounds, layer.bounds);
        }
        return bounds == null || bounds.width() == 0 || bounds.height() == 0 ? WORLD : bounds;
    }

    private static String mapContent(String map, List<Layer> layers) throws Exception {
        MapContent content = new MapContent();
        content.name = map;
        content.bounds = bounds(layers);
        content.viewBounds = content.bounds;
        content.center = content.bounds.center();
        content.viewer = new Rectangle(0, 0, 256, 256);
        // scale 1 : (metres per pixel / metres per screen pixel at 96 dpi)
        content.scale = 0.0254 / 96 / (content.bounds.width() / 256 * 111319.49);
        content.prjCoordSys = prjCoordSys(4326);
        JSONArray dynamic = new JSONArray().put(converter.toFormatedObject(content.prjCoordSys))
                .put(converter.toFormatedObject(prjCoordSys(3857)));
        return new JSONObject(JsonConverter.toJson(content)).put("dynamicPrjCoordSyses", dynamic).toString();
    }

    /**
     * The view a highlight image shows: its center and scale, bounds scaled from the map's default view.
     */
    private static JSONObject highlightedView(String map, List<Layer> layers, Map<String, String> query)
            throws Exception {
        MapContent content = converter.toObject(mapContent(map, layers), MapContent.class);
        Point2D center = converter.toObject(query.get("center"), Point2D.class);
        Rectangle viewer = viewer(query);
        double scale = Double.parseDouble(query.get("scale"));
        double resolution = content.bounds.width() / content.viewer.getWidth() * content.scale / scale;
        double halfWidth = resolution * viewer.getWidth() / 2;
        double halfHeight = resolution * viewer.getHeight() / 2;
        Rectangle2D viewBounds = new Rectangle2D(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth,
                center.y + halfHeight);
        return new JSONObject().put("name", map).put("center", converter.toFormatedObject(center))
                .put("scale", scale).put("viewer", converter.toFormatedObject(viewer))
                .put("viewBounds", converter.toFormatedObject(viewBounds));
    }

    private static PrjCoordSys prjCoordSys(int epsgCode) {
        PrjCoordSys prjCoordSys = new PrjCoordSys();
        prjCoordSys.epsgCode = epsgCode;
        prjCoordSys.name = "EPSG:" + epsgCode;
        return prjCoordSys;
    }

    /**
     * The viewer the client asked for (viewer, or width and height), else the default 256 x 256.
     */
    private static Rectangle viewer(Map<String, String> query) throws Exception {
        if (query.containsKey("viewer")) {
            return converter.toObject(query.get("viewer"), Rectangle.class);
        }
        if (query.containsKey("width")) {
            return new Rectangle(0, 0, Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height")));
        }
        return new Rectangle(0, 0, 256, 256);
    }

    private static void image(HttpExchange exchange, String format, Map<String, String> query) throws Exception {
        Rectangle viewer = viewer(query);
        boolean transparent = Boolean.parseBoolean(query.get("transparent"));
        BufferedImage image = new BufferedImage(viewer.getWidth(), viewer.getHeight(),
                transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String formatName = format.equals("jpg") ? "jpg" : "png";
        ImageIO.write(image, formatName, bytes);
        send(exchange, 200, "image/" + formatName, bytes.toByteArray());
    }

    /**
     * The stored features of each queried layer that the query mode selects (bounding boxes stand in for the
     * geometries) and that pass the layer's attribute filter.
     */
    private QueryResult query(String map, JSONObject body) throws Exception {
        String mode = body.getString("queryMode");
        QueryParameterSet set = converter.toObject(body.getString("queryParameters"), QueryParameterSet.class);
        Rectangle2D area = null;
        if (body.has("bounds")) {
            area = converter.toObject(body.getString("bounds"), Rectangle2D.class);
        } else if (body.has("geometry")) {
            area = converter.toObject(body.getString("geometry"), Geometry.class).getBounds();
        }
        double distance = body.has("distance") ? body.getDouble("distance") : 0;
        List<Recordset> recordsets = new ArrayList<Recordset>();
        for (QueryParameter parameter : set.queryParams) {
            List<Feature> features = new ArrayList<Feature>();
            Feature nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            String dataset = parameter.name.split("@")[0];
            for (Feature feature : store.features(map, dataset)) {
                if (!StubStore.matches(feature, parameter.attributeFilter)) {
                    continue;
                }
                double gap = area == null ? 0 : gap(area, feature.geometry.getBounds());
                if (mode.equals("FindNearest") && gap <= distance && gap < nearestDistance) {
                    nearest = feature;
                    nearestDistance = gap;
                } else if (!mode.equals("FindNearest") && gap <= Math.max(distance, 0)) {
                    features.add(feature);
                }
            }
            if (nearest != null) {
                features.add(nearest);
            }
            Recordset recordset = new Recordset();
            recordset.datasetName = dataset + "@" + map;
            recordset.features = features.toArray(new Feature[0]);
            recordsets.add(recordset);
        }
        QueryResult result = new QueryResult();
        result.recordsets = recordsets.toArray(new Recordset[0]);
        return result;
    }

    /**
     * The distance between two rectangles, 0 when they touch or overlap.
     */
    private static double gap(Rectangle2D a, Rectangle2D b) {
        double dx = Math.max(0, Math.max(a.getLeft() - b.getRight(), b.getLeft() - a.getRight()));
        double dy = Math.max(0, Math.max(a.getBottom() - b.getTop(), b.getBottom() - a.getTop()));
        return Math.hypot(dx, dy);
    }
}
