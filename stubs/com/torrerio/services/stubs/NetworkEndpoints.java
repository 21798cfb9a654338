/*
 * Serves one fixed 3 x 3 road network and answers its analyses from straight-line distances
 * between the given stops, so its routes, weights and regions show nothing about how the remote
 * service routes over a real network.
 */
package com.torrerio.services.stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the network analysis resources (/rest/networkanalyst) of the remote GIS REST service. It holds one
 * road network of its own: nodes 1..9 on a 3 x 3 grid 100 apart (row by row from (0,0)), joined to their right and
 * upper neighbours by edges 1..6 (rows) and 7..12 (columns). Paths visit the given nodes or points in order and weigh
 * straight-line distances, or the edge and turn weights stored by PUT for the parameter's weight fields.
 */
public class NetworkEndpoints extends StubHandler {

    static final String NETWORK = "RoadNet";

    private final Map<String, Double> weights = new HashMap<String, Double>();

    private static final class Stop {
        final Object raw;
        final int id;
        final double x;
        final double y;

        Stop(Object raw, int id, double x, double y) {
            this.raw = raw;
            this.id = id;
            this.x = x;
            this.y = y;
        }

        double distance(Stop other) {
            return Math.hypot(x - other.x, y - other.y);
        }
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String[] seg = path.replaceFirst("\\.json$", "").split("/");
        if (seg.length < 2) {
            json(exchange, 200, new JSONArray().put(new JSONObject().put("name", NETWORK)));
            return;
        }
        if (!NETWORK.equals(seg[1])) {
            throw new NoSuchElementException("network " + seg[1] + " does not exist");
        }
        String p = query.get("parameter");
        JSONObject parameter = new JSONObject(p == null || p.isEmpty() ? "{}" : p);
        String op = seg.length > 2 ? seg[2] : "";
        JSONObject answer = new JSONObject();
        JSONArray list = new JSONArray();
        switch (op) {
            case "":
                answer.put("prj", new JSONObject().put("name", "WGS_1984_Web_Mercator").put("epsgCode", 3857));
                answer.put("weightNames", new JSONArray().put("length").put("time"));
                answer.put("turnWeightFieldNames", new JSONArray().put("TurnCost"));
                break;
            // A real path analysis routes along the network's edges between stops; here each pair
            // of consecutive stops is joined by one straight segment, and an edge ID is listed
            // only when both stops are neighbouring grid nodes.
            case "path":
                answer.put("pathList", list.put(path(stops(query.get("nodes")), parameter)));
                break;
            case "tsppath":
                List<Stop> tour = stops(query.get("nodes"));
                JSONArray indexes = new JSONArray();
                // Stops keep the order they were sent in, so stopIndexes is always 0..n-1, whereas
                // a travelling-salesman analysis chooses the visiting order itself.
                for (int i = 0; i < tour.size(); i++) {
                    indexes.put(i);
                }
                answer.put("tspPathList", list.put(path(tour, parameter).put("stopIndexes", indexes)));
                break;
            case "mtsppath":
                List<Stop> centers = stops(query.get("centers"));
                List<Stop> nodes = stops(query.get("nodes"));
                for (Stop center : centers) {
                    List<Stop> route = new ArrayList<Stop>(List.of(center));
                    JSONArray visited = new JSONArray();
                    for (Stop node : nodes) {
                        if (nearest(node, centers) == center) {
                            route.add(node);
                            visited.put(node.raw);
                        }
                    }
                    list.put(path(route, parameter).put("center", center.raw).put("nodesVisited", visited));
                }
                answer.put("pathList", list);
                break;
            case "closestfacility":
                Stop event = stops("[" + query.get("event") + "]").get(0);
                List<Stop> facilities = stops(query.get("facilities"));
                double maxWeight = Double.parseDouble(query.get("maxWeight"));
                boolean fromEvent = Boolean.parseBoolean(query.get("fromEvent"));
                List<Stop> byDistance = new ArrayList<Stop>(facilities);
                byDistance.sort(Comparator.comparingDouble(f -> f.distance(event)));
                for (Stop f : byDistance.subList(0, Math.min(facilities.size(),
                        Integer.parseInt(query.get("expectFacilityCount"))))) {
                    if (maxWeight <= 0 || f.distance(event) <= maxWeight) {
                        list.put(path(fromEvent ? List.of(event, f) : List.of(f, event), parameter)
                                .put("facility", f.raw).put("facilityIndex", facilities.indexOf(f)));
                    }
                }
                answer.put("facilityPathList", list);
                break;
            // The service region is an axis-aligned square of half-side r around the centre, not
            // the area reachable along the network within that weight, and nodeIDs are the grid
            // nodes within straight-line distance r.
            case "servicearea":
                List<Stop> areaCenters = stops(query.get("centers"));
                JSONArray radii = new JSONArray(query.get("weights"));
                for (int i = 0; i < areaCenters.size(); i++) {
                    Stop c = areaCenters.get(i);
                    double r = radii.getDouble(i);
                    JSONArray square = new JSONArray().put(point(c.x - r, c.y - r)).put(point(c.x + r, c.y - r))
                            .put(point(c.x + r, c.y + r)).put(point(c.x - r, c.y + r)).put(point(c.x - r, c.y - r));
                    JSONArray inside = new JSONArray();
                    for (int id = 1; id <= 9; id++) {
                        if (node(id).distance(c) <= r) {
                            inside.put(id);
                        }
                    }
                    list.put(new JSONObject().put("serviceRegion", geometry("REGION", square)).put("nodeIDs", inside));
                }
                answer.put("serviceAreaList", list);
                break;
            case "weightmatrix":
                List<Stop> matrixStops = stops(query.get("nodes"));
                // Matrix entries are straight-line distances and never use the edge or turn
                // weights stored by PUT, unlike a network cost matrix.
                for (Stop from : matrixStops) {
                    JSONArray row = new JSONArray();
                    for (Stop to : matrixStops) {
                        row.put(from.distance(to));
                    }
                    list.put(row);
                }
                json(exchange, 200, list);
                return;
            case "location":
                answer = location(new JSONArray(query.get("supplyCenters")),
                        Integer.parseInt(query.get("expectedSupplyCenterCount")));
                break;
            case "edgeweight":
            case "turnnodeweight":
                if (!"PUT".equals(method(exchange, query)) || seg.length != 10) {
                    throw new IllegalArgumentException("expected PUT " + op + "/{id}/../../../../weightfield/{name}");
                }
                if ("edgeweight".equals(op) && edge(Integer.parseInt(seg[5]), Integer.parseInt(seg[7]))
                        != Integer.parseInt(seg[3])) {
                    throw new IllegalArgumentException("edge " + seg[3] + " does not join " + seg[5] + " and " + seg[7]);
                }
                weights.put(op + "/" + seg[3] + "/" + seg[5] + "/" + seg[7] + "/" + seg[9],
                        Double.parseDouble(body(exchange)));
                answer.put("succeed", true);
                break;
            case "model":
                weights.clear();
                answer.put("succeed", true);
                break;
            default:
                throw new NoSuchElementException(path);
        }
        json(exchange, 200, answer);
    }

    private static Stop node(int id) {
        if (id < 1 || id > 9) {
            throw new IllegalArgumentException("node " + id + " does not exist");
        }
        return new Stop(id, id, (id - 1) % 3 * 100, (id - 1) / 3 * 100);
    }

    /**
     * The edge joining two nodes, or -1.
     */
    private static int edge(int a, int b) {
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        if (hi - lo == 1 && (lo - 1) % 3 != 2) {
            return (lo - 1) / 3 * 2 + (lo - 1) % 3 + 1;
        }
        return hi - lo == 3 ? 6 + lo : -1;
    }

    /**
     * Node ids or {x,y} points as sent by the provider.
     */
    private static List<Stop> stops(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<Stop> result = new ArrayList<Stop>();
        for (int i = 0; i < array.length(); i++) {
            Object raw = array.get(i);
            if (raw instanceof JSONObject) {
                JSONObject p = (JSONObject) raw;
                result.add(new Stop(raw, -1, p.getDouble("x"), p.getDouble("y")));
            } else {
                result.add(node(array.getInt(i)));
            }
        }
        return result;
    }

    private static Stop nearest(Stop stop, List<Stop> candidates) {
        return candidates.stream().min(Comparator.comparingDouble(c -> c.distance(stop))).get();
    }

    private JSONObject path(List<Stop> stops, JSONObject parameter) throws JSONException {
        JSONArray nodeIDs = new JSONArray();
        JSONArray edgeIDs = new JSONArray();
        JSONArray stopWeights = new JSONArray();
        JSONArray guide = new JSONArray();
        JSONArray points = new JSONArray();
        double total = 0;
        int lastEdge = -1;
        for (int i = 0; i < stops.size(); i++) {
            Stop b = stops.get(i);
            points.put(point(b.x, b.y));
            if (b.id > 0) {
                nodeIDs.put(b.id);
            }
            if (i == 0) {
                continue;
            }
            Stop a = stops.get(i - 1);
            double w = a.distance(b);
            int e = a.id > 0 && b.id > 0 ? edge(a.id, b.id) : -1;
            if (e > 0) {
                edgeIDs.put(e);
                w = weights.getOrDefault("edgeweight/" + e + "/" + a.id + "/" + b.id + "/"
                        + parameter.optString("weightName"), w);
                w += weights.getOrDefault("turnnodeweight/" + a.id + "/" + lastEdge + "/" + e + "/"
                        + parameter.optString("turnWeightField"), 0.0);
            }
            lastEdge = e;
            stopWeights.put(w);
            guide.put(new JSONObject().put("description", "stop " + (i - 1) + " to stop " + i)
                    .put("length", a.distance(b)));
            total += w;
        }
        return new JSONObject().put("nodeIDs", nodeIDs).put("edgeIDs", edgeIDs).put("stopWeights", stopWeights)
                .put("weight", total).put("pathGuideItems", guide).put("route", geometry("LINE", points));
    }

    /**
     * Picks the expected count of supply centres that reach the most other nodes within their maxWeight and gives
     * each other node to the nearest picked centre that reaches it.
     */
    private static JSONObject location(JSONArray supplyCenters, int count) throws JSONException {
        Map<Stop, Double> maxWeights = new HashMap<Stop, Double>();
        List<Stop> picked = new ArrayList<Stop>();
        List<Integer> centerIDs = new ArrayList<Integer>();
        for (int i = 0; i < supplyCenters.length(); i++) {
            JSONObject center = supplyCenters.getJSONObject(i);
            picked.add(node(center.getInt("nodeID")));
            maxWeights.put(picked.get(i), center.getDouble("maxWeight"));
            centerIDs.add(center.getInt("nodeID"));
        }
        List<Stop> demands = new ArrayList<Stop>();
        for (int id = 1; id <= 9; id++) {
            if (!centerIDs.contains(id)) {
                demands.add(node(id));
            }
        }
        picked.sort(Comparator.comparingLong(
                c -> -demands.stream().filter(d -> d.distance(c) <= maxWeights.get(c)).count()));
        picked = picked.subList(0, Math.min(count, picked.size()));
        JSONArray supplyResults = new JSONArray();
        JSONArray demandResults = new JSONArray();
        for (Stop center : picked) {
            int served = 0;
            double total = 0;
            for (Stop d : demands) {
                List<Stop> reaching = picked.stream().filter(c -> d.distance(c) <= maxWeights.get(c)).toList();
                if (!reaching.isEmpty() && nearest(d, reaching) == center) {
                    served++;
                    total += d.distance(center);
                    demandResults.put(new JSONObject().put("demandID", d.id).put("supplyCenterID", center.id));
                }
            }
            supplyResults.put(new JSONObject().put("nodeID", center.id).put("maxWeight", maxWeights.get(center))
                    .put("demandCount", served).put("totalWeight", total));
        }
        return new JSONObject().put("supplyResults", supplyResults).put("demandResults", demandResults);
    }

    static JSONObject point(double x, double y) throws JSONException {
        return new JSONObject().put("x", x).put("y", y);
    }

    private static JSONObject geometry(String type, JSONArray points) throws JSONException {
        return new JSONObject().put("type", type).put("parts", new JSONArray().put(points.length()))
                .put("points", points);
    }
}
