package com.torrerio.services.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the traffic transfer resources (/rest/traffictransferanalyst) of the remote GIS REST service. It holds
 * one bus network of its own: stops 1..5 and two lines crossing at stop 2. A solution rides one line, or two lines
 * changing at a stop they share, from the start stop to the end stop (a point goes to its nearest stop); a guide
 * rides the given lines between the given stop indexes and adds up the straight-line distances between stops.
 */
public class TrafficTransferEndpoints extends StubHandler {

    static final String NAME = "Bus";

    private static final String[] STOP_NAMES = {"North Station", "Central Square", "South Station", "West Market",
            "East Harbor"};
    private static final double[][] STOP_XY = {{0, 200}, {100, 100}, {200, 0}, {0, 100}, {200, 100}};
    private static final String[] LINE_NAMES = {"Line 1", "Line 2"};
    private static final List<List<Integer>> LINES = List.of(List.of(1, 2, 3), List.of(4, 2, 5));

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String[] seg = path.replaceFirst("\\.json$", "").split("/");
        if (seg.length < 2) {
            json(exchange, 200, new JSONArray().put(new JSONObject().put("name", NAME)));
            return;
        }
        if (!NAME.equals(seg[1]) || seg.length < 3) {
            throw new NoSuchElementException(path);
        }
        switch (seg[2]) {
            case "solutions":
                if (Double.parseDouble(query.get("walkingRatio")) < 0) {
                    throw new IllegalArgumentException("walkingRatio is negative");
                }
                int[] ends = ends(query.get("points"));
                List<JSONArray> solutions = new ArrayList<JSONArray>();
                for (List<Integer> line : LINES) {
                    if (line.contains(ends[0]) && line.contains(ends[1])) {
                        solutions.add(new JSONArray().put(leg(line, ends[0], ends[1])));
                    }
                }
                for (List<Integer> first : LINES) {
                    for (List<Integer> second : LINES) {
                        for (int change : first) {
                            if (first != second && first.contains(ends[0]) && second.contains(ends[1])
                                    && second.contains(change) && change != ends[0] && change != ends[1]) {
                                solutions.add(new JSONArray().put(leg(first, ends[0], change))
                                        .put(leg(second, change, ends[1])));
                            }
                        }
                    }
                }
                solutions = solutions.subList(0, Math.min(solutions.size(),
                        Integer.parseInt(query.get("solutionCount"))));
                JSONObject answer = new JSONObject().put("solutionItems", new JSONArray(solutions));
                json(exchange, 200, solutions.isEmpty() ? answer : answer.put("defaultGuide", guide(solutions.get(0))));
                break;
            case "path":
                json(exchange, 200, guide(new JSONArray(query.get("transferLines"))));
                break;
            case "stops":
                JSONArray stops = new JSONArray();
                for (int i = 0; i < STOP_NAMES.length; i++) {
                    if (seg.length == 5 && STOP_NAMES[i].toLowerCase().contains(seg[4].toLowerCase())) {
                        JSONObject stop = new JSONObject().put("stopID", i + 1).put("name", STOP_NAMES[i]);
                        if (Boolean.parseBoolean(query.get("returnPosition"))) {
                            stop.put("position", NetworkEndpoints.point(STOP_XY[i][0], STOP_XY[i][1]));
                        }
                        stops.put(stop);
                    }
                }
                json(exchange, 200, stops);
                break;
            default:
                throw new NoSuchElementException(path);
        }
    }

    /**
     * The start and end stop IDs from points=[start,end], each a stop ID or a point.
     */
    private static int[] ends(String points) throws JSONException {
        JSONArray array = new JSONArray(points);
        int[] ends = new int[2];
        for (int i = 0; i < 2; i++) {
            if (array.get(i) instanceof JSONObject) {
                JSONObject p = array.getJSONObject(i);
                for (int stop = 1; stop <= STOP_XY.length; stop++) {
                    double x = p.getDouble("x");
                    double y = p.getDouble("y");
                    if (ends[i] == 0 || distance(x, y, stop) < distance(x, y, ends[i])) {
                        ends[i] = stop;
                    }
                }
            } else if (array.getInt(i) < 1 || array.getInt(i) > STOP_NAMES.length) {
                throw new IllegalArgumentException("stop " + array.getInt(i) + " does not exist");
            } else {
                ends[i] = array.getInt(i);
            }
        }
        return ends;
    }

    private static double distance(double x, double y, int stopID) {
        return Math.hypot(x - STOP_XY[stopID - 1][0], y - STOP_XY[stopID - 1][1]);
    }

    private static JSONObject leg(List<Integer> line, int fromStop, int toStop) throws JSONException {
        int lineIndex = LINES.indexOf(line);
        return new JSONObject().put("lineID", lineIndex + 1).put("lineName", LINE_NAMES[lineIndex])
                .put("startStopIndex", line.indexOf(fromStop)).put("startStopName", STOP_NAMES[fromStop - 1])
                .put("endStopIndex", line.indexOf(toStop)).put("endStopName", STOP_NAMES[toStop - 1]);
    }

    /**
     * Rides each leg's line (lineID) from its startStopIndex to its endStopIndex.
     */
    private static JSONObject guide(JSONArray legs) throws JSONException {
        JSONArray items = new JSONArray();
        double total = 0;
        for (int i = 0; i < legs.length(); i++) {
            JSONObject leg = legs.getJSONObject(i);
            int lineID = leg.getInt("lineID");
            if (lineID < 1 || lineID > LINES.size()) {
                throw new IllegalArgumentException("line " + lineID + " does not exist");
            }
            List<Integer> line = LINES.get(lineID - 1);
            int from = leg.getInt("startStopIndex");
            int to = leg.getInt("endStopIndex");
            for (int s = Math.min(from, to); s < Math.max(from, to); s++) {
                double[] a = STOP_XY[line.get(s) - 1];
                total += distance(a[0], a[1], line.get(s + 1));
            }
            items.put(leg(line, line.get(from), line.get(to)));
        }
        return new JSONObject().put("items", items).put("transferCount", Math.max(0, legs.length() - 1))
                .put("totalDistance", total);
    }
}
