/*
 * Serves data requests from the shared StubStore, changing it in place. serve cuts the path
 * between its leading slash and last dot and splits it on slashes, so
 * /datasources/name/World/datasets/name/Roads/features.json gives seven segments. It dispatches on
 * the segment count, the fixed words and the HTTP method, and throws NoSuchElementException for
 * anything else. Feature writes register unknown field names as bare FieldInfo entries, matched
 * case-insensitively. Statistics skip features that lack the field, and MAX, MIN and AVERAGE give
 * 0 when no values remain. featureResults tests only bounding boxes, widened on every side by a
 * non-negative bufferDistance. It stops once maxFeatures results are collected when that value is
 * positive, and copies only the requested fields into new Feature objects.
 */
package com.torrerio.services.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.torrerio.services.components.commontypes.DatasetInfo;
import com.torrerio.services.components.commontypes.DatasetType;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.components.commontypes.FieldInfo;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.rest.MethodResult;
import com.torrerio.services.rest.decoders.JsonDecoder;
import com.torrerio.services.rest.util.JsonConverter;

/**
 * Stand-in for the remote GIS service's data endpoints (/rest/data/...) that RestDataProvider calls, answering from
 * the StubStore: datasources, datasets, features (edit and query), fields, domains and field statistics.
 */
public class DataEndpoints extends StubHandler {

    private final StubStore store;
    private final JsonDecoder decoder = new JsonDecoder();

    public DataEndpoints(StubStore store) {
        this.store = store;
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String method = method(exchange, query);
        String[] s = path.substring(1, Math.max(1, path.lastIndexOf('.'))).split("/");
        if (s.length == 1 && s[0].equals("datasources")) {
            JSONArray infos = new JSONArray();
            for (String name : store.datasourceNames()) {
                infos.put(datasourceJson(store.datasource(name)));
            }
            json(exchange, 200, infos);
        } else if (s.length == 1 && s[0].equals("featureResults")) {
            java(exchange, 200, featureResults(new JSONObject(body(exchange))));
        } else if (s.length < 3 || !s[0].equals("datasources") || !s[1].equals("name")) {
            throw new NoSuchElementException("no resource " + path);
        } else if (s.length == 3 && method.equals("PUT")) {
            datasource(exchange, store.datasource(s[2]));
        } else if (s.length == 4 && s[3].equals("datasets")) {
            datasets(exchange, method, s[2]);
        } else if (s.length >= 6 && s[3].equals("datasets") && s[4].equals("name")) {
            dataset(exchange, method, query, s[2], s[5], Arrays.copyOfRange(s, 6, s.length));
        } else {
            throw new NoSuchElementException("no resource " + path);
        }
    }

    private void datasource(HttpExchange exchange, StubStore.Datasource datasource) throws Exception {
        JSONObject info = new JSONObject(body(exchange));
        datasource.description = info.optString("description", datasource.description);
        datasource.coordUnit = info.optString("coordUnit", datasource.coordUnit);
        datasource.distanceUnit = info.optString("distanceUnit", datasource.distanceUnit);
        json(exchange, 200, new JSONObject().put("succeed", true));
    }

    private static JSONObject datasourceJson(StubStore.Datasource datasource) throws Exception {
        return new JSONObject().put("name", datasource.name).put("description", datasource.description)
                .put("coordUnit", datasource.coordUnit).put("distanceUnit", datasource.distanceUnit);
    }

    private void datasets(HttpExchange exchange, String method, String datasourceName) throws Exception {
        if (!method.equals("POST")) {
            json(exchange, 200, JsonConverter.toJson(store.datasetInfos(datasourceName)));
            return;
        }
        JSONObject request = new JSONObject(body(exchange));
        DatasetInfo info = new DatasetInfo();
        if (request.has("srcDatasetName")) {
            StubStore.Dataset source = store.dataset(request.getString("srcDatasourceName"),
                    request.getString("srcDatasetName"));
            info.name = request.getString("destDatasetName");
            info.type = source.info.type;
            info.description = source.info.description;
            StubStore.Dataset copy = store.addDataset(datasourceName, info);
            copy.fields.clear();
            copy.fields.addAll(source.fields);
            copy.add(decoder.toList(JsonConverter.toJson(source.features), Feature.class));
        } else {
            info.name = request.optString("datasetName");
            info.type = DatasetType.valueOf(request.getString("datasetType"));
            store.addDataset(datasourceName, info);
        }
        json(exchange, 201, new JSONObject().put("succeed", true).put("newResourceLocation", info.name));
    }

    private void dataset(HttpExchange exchange, String method, Map<String, String> query, String datasourceName,
            String datasetName, String[] rest) throws Exception {
        StubStore.Dataset dataset = store.dataset(datasourceName, datasetName);
        String sub = rest.length == 0 ? "" : rest[0];
        if (sub.isEmpty()) {
            if (method.equals("DELETE")) {
                store.removeDataset(datasourceName, datasetName);
            } else if (method.equals("PUT")) {
                JSONObject info = new JSONObject(body(exchange));
                dataset.info.description = info.optString("description", dataset.info.description);
                if (info.optJSONObject("prjCoordSys") != null) {
                    dataset.info.prjCoordSys = decoder.toObject(info.getString("prjCoordSys"), PrjCoordSys.class);
                }
            } else {
                json(exchange, 200, "{\"datasetInfo\":" + JsonConverter.toJson(dataset.info) + "}");
                return;
            }
            json(exchange, 200, new JSONObject().put("succeed", true));
        } else if (sub.equals("features")) {
            features(exchange, method, query, dataset, rest.length > 1);
        } else if (sub.equals("fields") && rest.length == 3) {
            json(exchange, 200, new JSONObject().put("result", statistic(dataset, rest[1],
                    "true".equals(query.get("byIndex")), rest[2])));
        } else if (sub.equals("fields")) {
            fields(exchange, method, dataset, rest.length == 2 ? rest[1] : null);
        } else if (sub.equals("domain")) {
            json(exchange, 200, JsonConverter.toJson(dataset.domains));
        } else {
            throw new NoSuchElementException("no resource " + sub);
        }
    }

    private void features(HttpExchange exchange, String method, Map<String, String> query, StubStore.Dataset dataset,
            boolean clearAndAdd) throws Exception {
        if (method.equals("POST")) {
            List<Feature> added = decoder.toList(body(exchange), Feature.class);
            if (clearAndAdd) {
                dataset.features.clear();
            }
            for (Feature feature : added) {
                addFields(dataset, feature.fieldNames);
            }
            json(exchange, 201, new JSONArray(Arrays.toString(dataset.add(added))));
            return;
        }
        if (method.equals("PUT")) {
            for (Feature update : decoder.toList(body(exchange), Feature.class)) {
                dataset.features.set(dataset.features.indexOf(find(dataset, update.ID)), update);
                addFields(dataset, update.fieldNames);
            }
        } else if (method.equals("DELETE") && "IDS".equals(query.get("deleteMode"))) {
            JSONArray ids = new JSONArray(body(exchange));
            for (int i = 0; i < ids.length(); i++) {
                dataset.features.remove(find(dataset, ids.getInt(i)));
            }
        } else if (method.equals("DELETE") && "SQL".equals(query.get("deleteMode"))) {
            String filter = decoder.toObject(body(exchange), QueryParameter.class).attributeFilter;
            dataset.features.removeIf(feature -> StubStore.matches(feature, filter));
        } else if (method.equals("DELETE")) {
            dataset.features.clear();
        } else {
            throw new IllegalArgumentException("unsupported method " + method);
        }
        json(exchange, 200, new JSONObject().put("succeed", true));
    }

    private static Feature find(StubStore.Dataset dataset, int id) {
        for (Feature feature : dataset.features) {
            if (feature.ID == id) {
                return feature;
            }
        }
        throw new NoSuchElementException("feature not found: " + id);
    }

    private static void addFields(StubStore.Dataset dataset, String[] names) {
        for (String name : names == null ? new String[0] : names) {
            if (fieldIndex(dataset, name) < 0) {
                FieldInfo field = new FieldInfo();
                field.name = name;
                dataset.fields.add(field);
            }
        }
    }

    private static int fieldIndex(StubStore.Dataset dataset, String name) {
        for (int i = 0; i < dataset.fields.size(); i++) {
            if (dataset.fields.get(i).name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private void fields(HttpExchange exchange, String method, StubStore.Dataset dataset, String name)
            throws Exception {
        if (method.equals("GET")) {
            java(exchange, 200, new ArrayList<FieldInfo>(dataset.fields));
            return;
        }
        int index = name == null ? -1 : fieldIndex(dataset, name);
        if (name != null && index < 0) {
            throw new NoSuchElementException("field not found: " + name);
        }
        if (method.equals("DELETE")) {
            dataset.fields.remove(index);
        } else {
            FieldInfo field = decoder.toObject(body(exchange), FieldInfo.class);
            if (method.equals("PUT")) {
                dataset.fields.set(index, field);
            } else if (fieldIndex(dataset, field.name) < 0) {
                dataset.fields.add(field);
            } else {
                throw new IllegalArgumentException("field exists: " + field.name);
            }
        }
        java(exchange, method.equals("POST") ? 201 : 200, new MethodResult(true, null));
    }

    private static double statistic(StubStore.Dataset dataset, String field, boolean byIndex, String mode) {
        String name = field;
        if (byIndex) {
            int index = Integer.parseInt(field);
            if (index >= dataset.fields.size()) {
                throw new IllegalArgumentException("field index out of range: " + index);
            }
            name = dataset.fields.get(index).name;
        }
        List<Double> values = new ArrayList<Double>();
        for (Feature feature : dataset.features) {
            String value = StubStore.value(feature, name);
            if (value != null) {
                values.add(Double.valueOf(value));
            }
        }
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        switch (mode) {
            case "MAX":
                return values.isEmpty() ? 0 : values.stream().max(Double::compare).get();
            case "MIN":
                return values.isEmpty() ? 0 : values.stream().min(Double::compare).get();
            case "SUM":
                return sum;
            case "AVERAGE":
                return values.isEmpty() ? 0 : sum / values.size();
            default:
                throw new IllegalArgumentException("unknown statistic mode: " + mode);
        }
    }

    /**
     * The features a featureResults request asks for: by ids, bounds, buffer, spatial (bounding boxes intersect) or
     * SQL, then the attribute filter, the fields and maxFeatures.
     */
    private ArrayList<Feature> featureResults(JSONObject request) throws Exception {
        String mode = request.getString("getFeatureMode");
        String[] names = request.getJSONArray("datasetNames").getString(0).split(":");
        StubStore.Dataset dataset = store.dataset(names[0], names[1]);
        QueryParameter parameter = request.has("queryParameter")
                ? decoder.toObject(request.getString("queryParameter"), QueryParameter.class) : new QueryParameter();
        String filter = mode.equals("SQL") ? parameter.attributeFilter : request.optString("attributeFilter", null);
        Rectangle2D area = null;
        if (mode.startsWith("BOUNDS")) {
            area = decoder.toObject(request.getString("bounds"), Rectangle2D.class);
        } else if (mode.startsWith("BUFFER") || mode.startsWith("SPATIAL")) {
            area = decoder.toObject(request.getString("geometry"), Geometry.class).getBounds();
            if (area == null) {
                throw new IllegalStateException("cannot compute the bounds of a geometry without points");
            }
            double distance = Math.max(0, request.optDouble("bufferDistance", 0));
            area = new Rectangle2D(area.getLeft() - distance, area.getBottom() - distance,
                    area.getRight() + distance, area.getTop() + distance);
        }
        List<Integer> ids = new ArrayList<Integer>();
        JSONArray idArray = request.optJSONArray("ids");
        for (int i = 0; idArray != null && i < idArray.length(); i++) {
            ids.add(idArray.getInt(i));
        }
        int max = request.optInt("maxFeatures", -1);
        ArrayList<Feature> result = new ArrayList<Feature>();
        for (Iterator<Feature> it = dataset.features.iterator(); it.hasNext() && (max < 1 || result.size() < max);) {
            Feature feature = it.next();
            if ((!mode.equals("ID") || ids.contains(feature.ID)) && (area == null || intersects(area, feature))
                    && StubStore.matches(feature, filter)) {
                result.add(select(feature, parameter.fields));
            }
        }
        return result;
    }

    private static boolean intersects(Rectangle2D area, Feature feature) {
        Rectangle2D bounds = feature.geometry == null ? null : feature.geometry.getBounds();
        return bounds != null && bounds.getLeft() <= area.getRight() && area.getLeft() <= bounds.getRight()
                && bounds.getBottom() <= area.getTop() && area.getBottom() <= bounds.getTop();
    }

    private static Feature select(Feature feature, String[] fields) {
        if (fields == null || fields.length == 0) {
            return feature;
        }
        Feature selected = new Feature();
        selected.ID = feature.ID;
        selected.geometry = feature.geometry;
        selected.fieldNames = fields;
        selected.fieldValues = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            selected.fieldValues[i] = StubStore.value(feature, fields[i]);
        }
        return selected;
    }
}
