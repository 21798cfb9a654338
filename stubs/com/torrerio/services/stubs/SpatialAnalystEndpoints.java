/*
 * Works out results from bounding boxes and simple planar formulas, with no raster or exact
 * geometry processing, and records each result dataset in the StubStore as an info holding only a
 * name and a type, so these answers prove nothing about the remote service's real analyses.
 */
package com.torrerio.services.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.torrerio.services.components.commontypes.DatasetInfo;
import com.torrerio.services.components.commontypes.DatasetType;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometryType;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.Route;
import com.torrerio.services.rest.decoders.JsonDecoder;
import com.torrerio.services.rest.util.JsonConverter;

/**
 * Stand-in for the remote GIS service's spatial analyst endpoints (/rest/spatialanalyst/...) that
 * RestSpatialAnalystProvider calls. Datasets come from the StubStore; a dataset analysis adds its result dataset there
 * (the requested name, or source_operation) and a geometry analysis answers a geometry computed from the inputs'
 * bounding boxes. Terrain analyses need a GRID source (else 400).
 */
public class SpatialAnalystEndpoints extends StubHandler {

    private final StubStore store;
    private final JsonConverter converter = new JsonConverter();
    private final JsonDecoder decoder = new JsonDecoder();

    public SpatialAnalystEndpoints(StubStore store) {
        this.store = store;
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (!path.endsWith(".json")) {
            throw new NoSuchElementException("no resource " + path);
        }
        String resource = path.substring(1, path.length() - 5);
        String[] segments = resource.split("/", 3);
        if (resource.equals("datasets")) {
            JSONArray infos = new JSONArray();
            for (String datasource : store.datasourceNames()) {
                for (DatasetInfo info : store.datasetInfos(datasource)) {
                    infos.put(new JSONObject().put("datasetInfo", converter.toFormatedObject(info)));
                }
            }
            json(exchange, 200, infos);
        } else if (segments[0].equals("geometry")) {
            json(exchange, 200, geometryAnalysis(resource.substring(9), new JSONObject(body(exchange))));
        } else if (segments.length == 2) {
            Object info = converter.toFormatedObject(dataset(segments[1]).info);
            json(exchange, 200, new JSONObject().put("datasetInfo", info));
        } else if (method(exchange, query).equals("GET")) {
            json(exchange, 200, datasetQuery(dataset(segments[1]), segments[2], query));
        } else {
            json(exchange, 200, datasetAnalysis(dataset(segments[1]), segments[2], new JSONObject(body(exchange))));
        }
    }

    private Object datasetQuery(StubStore.Dataset source, String operation, Map<String, String> query)
            throws Exception {
        if (operation.equals("linearreferencing/generatespatialdata")) {
            JSONArray tables = new JSONArray();
            for (DatasetInfo info : store.datasetInfos(source.info.dataSourceName)) {
                if (info.type == DatasetType.TABULAR) {
                    tables.put(info.name + "@" + info.dataSourceName);
                }
            }
            return new JSONObject().put("tabularDatasets", tables);
        }
        requireGrid(source);
        if (operation.equals("terraincalculation/area")) {
            // The area is the planar shoelace area of the region's points and ignores the grid's
            // elevations, so it is not a surface area over the terrain.
            Point2D[] p = decoder.toObject(query.get("region"), Geometry.class).points;
            double area = 0;
            for (int i = 0; i < p.length; i++) {
                area += p[i].x * p[(i + 1) % p.length].y - p[(i + 1) % p.length].x * p[i].y;
            }
            return Math.abs(area / 2);
        } else if (operation.equals("terraincalculation/distance")) {
            Point2D[] p = decoder.toObject(query.get("line"), Geometry.class).points;
            // The length is the planar length of the line and ignores the grid's elevations.
            double length = 0;
            for (int i = 1; i < p.length; i++) {
                length += Math.hypot(p[i].x - p[i - 1].x, p[i].y - p[i - 1].y);
            }
            return length;
        }
        throw new NoSuchElementException("no resource " + operation);
    }

    private Object datasetAnalysis(StubStore.Dataset source, String operation, JSONObject body) throws Exception {
        String[] op = operation.split("/");
        String name = op[op.length - 1];
        switch (op[0]) {
        case "buffer":
            // No buffer geometry is computed; only a named result dataset is added, with no
            // features.
            return result(body, "dataReturnOption", source, name, DatasetType.REGION);
        case "overlay":
            if (body.has("operateDataset")) {
                dataset(body.getString("operateDataset"));
            }
            String operationName = body.getString("operation").toLowerCase();
            return result(body, "dataReturnOption", source, operationName, source.info.type);
        case "thiessenpolygon":
            return thiessen(points(source.features), body);
        case "mindistance":
            return minDistance(geometries(source.features), body);
        case "isoline":
        case "isoregion":
            String zField = text(body, "zValueFieldName");
            if (zField != null && !zField.isEmpty() && source.fields.stream().noneMatch(f -> zField.equals(f.name))) {
                throw new IllegalArgumentException("no field " + zField + " in " + source.info.name);
            }
            return result(body, "resultSetting", source, name, isoType(name));
        case "interpolation":
            return interpolation(body, source.info.name + "_" + name, source.info.dataSourceName);
        case "linearreferencing":
            if (source.info.type != DatasetType.LINEM) {
                throw new IllegalArgumentException(source.info.name + " is no LINEM route dataset");
            }
            String table = body.getString("eventTable");
            dataset(table.contains("@") ? table : table + "@" + source.info.dataSourceName);
            return result(body, "dataReturnOption", source, "event",
                    text(body, "measureField") != null ? DatasetType.POINT : DatasetType.LINE);
        case "georelation":
            return geoRelation(body);
        case "densityanalyst":
            if (!(body.optDouble("searchRadius", 0) > 0)) {
                throw new IllegalArgumentException("kernel density needs a positive searchRadius");
            }
            return named(text(body, "resultGridName"), text(body, "targetDatasource"), source, "kernel");
        default:
            break;
        }
        requireGrid(source);
        if (op[0].equals("mathanalyst")) {
            // The expression is never evaluated; each [datasource.dataset] reference is only
            // checked for existence before an empty GRID result is named.
            Matcher ref = Pattern.compile("\\[(\\w+)\\.(\\w+)\\]").matcher(body.getString("expression"));
            while (ref.find()) {
                if (!store.datasourceNames().contains(ref.group(1))
                        || !store.datasource(ref.group(1)).datasets.containsKey(ref.group(2))) {
                    throw new IllegalArgumentException("no dataset " + ref.group(2) + "@" + ref.group(1));
                }
            }
            return named(text(body, "resultGridName"), text(body, "targetDatasource"), source, "expression");
        } else if (name.equals("curvature")) {
            return new JSONArray().put(named(text(body, "profileCurvatureName"), null, source, "profile"))
                    .put(named(text(body, "planCurvatureName"), null, source, "plan"))
                    .put(named(text(body, "averageCurvatureName"), null, source, "average"));
        } else if (op[0].equals("physiognomy")) {
            return named(text(body, "resultGridName"), text(body, "targetDatasource"), source, name, DatasetType.LINE);
        }
        return named(text(body, "resultDatasetName"), null, source, name);
    }

    private Object geometryAnalysis(String operation, JSONObject body) throws Exception {
        String[] op = operation.split("/");
        switch (op[0]) {
        case "buffer":
            // The buffer is the input's bounding box grown by the distance on every side, so it
            // has square corners rather than rounded ones, and it does not follow the geometry's
            // shape.
            Rectangle2D b = geometry(body.getJSONObject("sourceGeometry"), "geometry").getBounds();
            double distance = body.getJSONObject("analystParameter").getDouble("distance");
            return geometryResult(region(new Rectangle2D(b.getLeft() - distance, b.getBottom() - distance,
                    b.getRight() + distance, b.getTop() + distance)));
        case "overlay":
            // Overlays work on the two inputs' bounding boxes: CLIP and INTERSECT give their
            // common rectangle (or a failed result when they do not meet), ERASE and IDENTITY give
            // the source box, and other operations give the union box.
            Rectangle2D r1 = geometry(body, "sourceGeometry").getBounds();
            Rectangle2D r2 = geometry(body, "operateGeometry").getBounds();
            String type = body.getString("operation");
            if (type.equals("CLIP") || type.equals("INTERSECT")) {
                Rectangle2D common = new Rectangle2D(Math.max(r1.getLeft(), r2.getLeft()),
                        Math.max(r1.getBottom(), r2.getBottom()), Math.min(r1.getRight(), r2.getRight()),
                        Math.min(r1.getTop(), r2.getTop()));
                return common.isValid() ? geometryResult(region(common)) : geometryResult(null);
            }
            return geometryResult(region(type.equals("ERASE") || type.equals("IDENTITY") ? r1
                    : Rectangle2D.union(r1, r2)));
        case "thiessenpolygon":
            return thiessen((Point2D[]) decoder.toArray(body.getString("points"), Point2D.class), body);
        case "mindistance":
            return minDistance((Geometry[]) decoder.toArray(body.getString("inputGeometries"), Geometry.class), body);
        case "isoline":
        case "isoregion":
            return named(body.getJSONObject("resultSetting").getString("dataset"), null, null, op[0], isoType(op[0]));
        case "interpolation":
            return interpolation(body, "interpolation_" + op[1], null);
        case "routelocator":
            Route route = decoder.toObject(body.getString("sourceRoute"), Route.class);
            if (body.getString("type").equals("POINT")) {
                Geometry point = line(new Point2D[] {locate(route, body.getDouble("measure"))});
                point.type = GeometryType.POINT;
                return geometryResult(point);
            }
            double start = body.getDouble("startMeasure");
            double end = body.getDouble("endMeasure");
            List<Point2D> points = new ArrayList<Point2D>();
            points.add(locate(route, start));
            for (int i = 0; i < route.points.length; i++) {
                if (route.measures[i] > start && route.measures[i] < end) {
                    points.add(route.points[i]);
                }
            }
            points.add(locate(route, end));
            return geometryResult(line(points.toArray(new Point2D[0])));
        case "calculatemeasure":
            return calculateMeasure(decoder.toObject(body.getString("sourceRoute"), Route.class),
                    decoder.toObject(body.getString("point"), Point2D.class), body.getDouble("tolerance"));
        default:
            throw new NoSuchElementException("no resource geometry/" + operation);
        }
    }

    private JSONObject interpolation(JSONObject body, String defaultName, String defaultDatasource) throws Exception {
        String datasource = text(body, "outputDatasourceName");
        String name = text(body, "outputDatasetName");
        return named(name == null ? defaultName : name, datasource == null ? defaultDatasource : datasource, null,
                null, DatasetType.GRID);
    }

    // Each point's cell: the square around it reaching half way to its nearest neighbour.
    private JSONObject thiessen(Point2D[] points, JSONObject body) throws Exception {
        // These squares are not Thiessen polygons: real ones are the Voronoi cells that split the
        // plane between the points, while neighbouring squares here may overlap or leave gaps.
        JSONArray regions = new JSONArray();
        for (Point2D p : points) {
            double half = Double.MAX_VALUE;
            for (Point2D q : points) {
                half = q == p ? half : Math.min(half, Math.hypot(p.x - q.x, p.y - q.y) / 2);
            }
            Rectangle2D cell = new Rectangle2D(p.x - half, p.y - half, p.x + half, p.y + half);
            regions.put(converter.toFormatedObject(region(cell)));
        }
        return withResultDataset(new JSONObject().put("regions", regions), body, DatasetType.REGION);
    }

    // Distances between the bounding boxes of each input and the nearest reference feature.
    private JSONObject minDistance(Geometry[] inputs, JSONObject body) throws Exception {
        String reference = body.getString("referenceDatasetName");
        JSONArray distances = new JSONArray();
        for (Geometry input : inputs) {
            double min = Double.MAX_VALUE;
            for (Geometry other : geometries(dataset(reference).features)) {
                Rectangle2D a = input.getBounds();
                Rectangle2D b = other.getBounds();
                double dx = Math.max(0, Math.max(b.getLeft() - a.getRight(), a.getLeft() - b.getRight()));
                double dy = Math.max(0, Math.max(b.getBottom() - a.getTop(), a.getBottom() - b.getTop()));
                min = Math.min(min, Math.hypot(dx, dy));
            }
            distances.put(min);
        }
        return withResultDataset(new JSONObject().put("distances", distances), body, DatasetType.TABULAR);
    }

    private JSONObject withResultDataset(JSONObject answer, JSONObject body, DatasetType type) throws Exception {
        if (body.getBoolean("createResultDataset")) {
            String[] sign = named(text(body, "resultDatasetName"), text(body, "resultDatasourceName"), null, null,
                    type).getString("dataset").split("@");
            answer.put("datasetName", sign[0]).put("datasourceName", sign[1]);
        }
        return answer;
    }

    // For each source feature, the reference features whose bounding boxes intersect its own.
    private JSONArray geoRelation(JSONObject body) throws Exception {
        // Any spatial relation named in the body is not read; a reference counts as related
        // whenever its bounding box overlaps the source's.
        boolean returnFeature = body.getBoolean("returnFeature");
        List<Feature> references = dataset(body.getJSONObject("referenceFilter").getString("name")).features;
        JSONArray answer = new JSONArray();
        for (Feature source : dataset(body.getJSONObject("sourceFilter").getString("name")).features) {
            JSONArray related = new JSONArray();
            for (Feature reference : references) {
                Rectangle2D a = source.geometry.getBounds();
                Rectangle2D b = reference.geometry.getBounds();
                if (a.getLeft() <= b.getRight() && b.getLeft() <= a.getRight() && a.getBottom() <= b.getTop()
                        && b.getBottom() <= a.getTop()) {
                    related.put(returnFeature ? converter.toFormatedObject(reference) : reference.ID);
                }
            }
            if (related.length() > 0 || !body.getBoolean("returnGeoRelatedOnly")) {
                Object sourceValue = returnFeature ? converter.toFormatedObject(source) : source.ID;
                answer.put(new JSONObject().put("source", sourceValue).put("count", related.length())
                        .put("result", related));
            }
        }
        return answer;
    }

    private Point2D locate(Route route, double measure) {
        for (int i = 1; i < route.points.length; i++) {
            double m0 = route.measures[i - 1];
            double m1 = route.measures[i];
            if (measure >= m0 && measure <= m1) {
                double t = m1 == m0 ? 0 : (measure - m0) / (m1 - m0);
                Point2D a = route.points[i - 1];
                Point2D b = route.points[i];
                return new Point2D(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
            }
        }
        throw new IllegalArgumentException("measure " + measure + " is off the route");
    }

    // The measure at the point's projection on the nearest route segment.
    private JSONObject calculateMeasure(Route route, Point2D point, double tolerance) throws Exception {
        double best = Double.MAX_VALUE;
        double measure = 0;
        for (int i = 1; i < route.points.length; i++) {
            Point2D a = route.points[i - 1];
            Point2D b = route.points[i];
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double t = Math.max(0, Math.min(1, ((point.x - a.x) * dx + (point.y - a.y) * dy) / (dx * dx + dy * dy)));
            double distance = Math.hypot(a.x + t * dx - point.x, a.y + t * dy - point.y);
            if (distance < best) {
                best = distance;
                measure = route.measures[i - 1] + t * (route.measures[i] - route.measures[i - 1]);
            }
        }
        if (best > tolerance) {
            throw new IllegalArgumentException("the point is farther than " + tolerance + " from the route");
        }
        return new JSONObject().put("measure", measure);
    }

    private JSONObject result(JSONObject body, String optionKey, StubStore.Dataset source, String operation,
            DatasetType type) throws Exception {
        JSONObject option = body.optJSONObject(optionKey);
        return named(option == null ? null : text(option, "dataset"), null, source, operation, type);
    }

    private JSONObject named(String name, String datasource, StubStore.Dataset source, String operation)
            throws Exception {
        return named(name, datasource, source, operation, DatasetType.GRID);
    }

    /**
     * Adds (or replaces) the result dataset: "name@datasource", "name" in the given or the source's datasource, or
     * source_operation when no name is given. Answers {"succeed":true,"dataset":"name@datasource"}.
     */
    private JSONObject named(String name, String datasource, StubStore.Dataset source, String operation,
            DatasetType type) throws Exception {
        if (name == null || name.isEmpty()) {
            name = source.info.name + "_" + operation;
        }
        if (name.contains("@")) {
            datasource = name.substring(name.indexOf('@') + 1);
            name = name.substring(0, name.indexOf('@'));
        } else if (datasource == null || datasource.isEmpty()) {
            if (source == null) {
                throw new IllegalArgumentException("no datasource for the result dataset " + name);
            }
            datasource = source.info.dataSourceName;
        }
        store.addDatasource(datasource).datasets.remove(name);
        DatasetInfo info = new DatasetInfo();
        info.name = name;
        info.type = type;
        store.addDataset(datasource, info);
        return new JSONObject().put("succeed", true).put("message", JSONObject.NULL)
                .put("dataset", name + "@" + datasource);
    }

    private JSONObject geometryResult(Geometry geometry) throws Exception {
        return new JSONObject().put("succeed", geometry != null)
                .put("resultGeometry", converter.toFormatedObject(geometry));
    }

    private StubStore.Dataset dataset(String sign) {
        String[] parts = sign.split("@");
        if (parts.length != 2) {
            throw new IllegalArgumentException("invalid dataset sign " + sign);
        }
        return store.dataset(parts[1], parts[0]);
    }

    private void requireGrid(StubStore.Dataset source) {
        if (source.info.type != DatasetType.GRID) {
            throw new IllegalArgumentException(source.info.name + " is no GRID dataset");
        }
    }

    private Geometry geometry(JSONObject body, String key) throws Exception {
        return decoder.toObject(body.getString(key), Geometry.class);
    }

    private static String text(JSONObject body, String key) {
        return body.isNull(key) ? null : body.optString(key);
    }

    private static DatasetType isoType(String operation) {
        return operation.equals("isoline") ? DatasetType.LINE : DatasetType.REGION;
    }

    private static Geometry[] geometries(List<Feature> features) {
        Geometry[] geometries = new Geometry[features.size()];
        for (int i = 0; i < geometries.length; i++) {
            geometries[i] = features.get(i).geometry;
        }
        return geometries;
    }

    private static Point2D[] points(List<Feature> features) {
        List<Point2D> points = new ArrayList<Point2D>();
        for (Feature feature : features) {
            points.add(feature.geometry.points[0]);
        }
        return points.toArray(new Point2D[0]);
    }

    private static Geometry region(Rectangle2D r) {
        Geometry region = line(new Point2D[] {r.leftBottom, new Point2D(r.getRight(), r.getBottom()), r.rightTop,
                new Point2D(r.getLeft(), r.getTop())});
        region.type = GeometryType.REGION;
        return region;
    }

    private static Geometry line(Point2D[] points) {
        Geometry line = new Geometry();
        line.type = GeometryType.LINE;
        line.points = points;
        line.parts = new int[] {points.length};
        return line;
    }
}
