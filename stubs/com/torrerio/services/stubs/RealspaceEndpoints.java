/*
 * Answers only from the fixed scenes, data infos and revisions that the constructor fills, and no
 * request adds to or changes them.
 */
package com.torrerio.services.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the realspace (3D) endpoints of the remote GIS REST service under /rest/realspace. It holds two scenes
 * with typed layers and the tile revisions of one data; the data infos come from the layers' data, and tile, config
 * and index bytes are derived from the request (a tile names the user and password of its Basic authorization).
 */
public class RealspaceEndpoints extends StubHandler {

    private final Map<String, JSONArray> scenes = new LinkedHashMap<String, JSONArray>();
    private final Map<String, JSONObject> datas = new LinkedHashMap<String, JSONObject>();
    private final Map<String, List<List<String>>> revisions = new LinkedHashMap<String, List<List<String>>>();

    public RealspaceEndpoints() {
        try {
            seed();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void seed() throws JSONException {
        JSONObject image = new JSONObject().put("opaqueRate", 1).put("brightness", 0.5).put("contrast", 0.2);
        JSONObject grid = new JSONObject().put("opaqueRate", 0.8).put("colorTableName", "DEM");
        JSONObject vector = new JSONObject().put("opaqueRate", 1).put("bottomAltitude", 0).put("extendedHeight", 30);
        layer("CBD", "Image", "IMAGE", dataset("Image", image));
        layer("CBD", "DEM", "GRID", dataset("DEM", grid));
        layer("CBD", "Building", "VECTOR", dataset("Building", vector));
        layer("CBD", "Tree", "MODEL", new JSONObject());
        layer("World", "Roads", "VECTORFILE", new JSONObject().put("filePath", "Roads.kml"));
        layer("World", "Map", "MAP", new JSONObject().put("mapName", "World"));
        layer("World", "Terrain", "TERRAIN", new JSONObject().put("altitudeScale", 2));
        revisions.put("Image", Arrays.asList(Arrays.asList("0/0/0.png"), Arrays.asList("1/0/0.png", "1/1/0.png")));
    }

    private static JSONObject dataset(String name, JSONObject setting) throws JSONException {
        return new JSONObject().put("datasourceName", "CBD").put("datasetName", name).put("layer3DSetting", setting);
    }

    private void layer(String scene, String dataName, String type, JSONObject layer) throws JSONException {
        layer.put("name", dataName + "@" + scene).put("dataName", dataName).put("visible", true);
        scenes.computeIfAbsent(scene, s -> new JSONArray()).put(layer);
        datas.put(dataName, new JSONObject().put("name", dataName).put("type", type).put("path", scene + "/" + dataName));
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        query.remove("currentProxyNode");
        String[] parts = path.substring(1).split("/", 4);
        if (path.equals("/scenes.json") || path.equals("/datas.json")) {
            JSONArray names = new JSONArray();
            for (String name : (path.startsWith("/scenes") ? scenes : datas).keySet()) {
                names.put(new JSONObject().put("name", name));
            }
            json(exchange, 200, names);
        } else if (parts[0].equals("scenes") && parts.length == 2) {
            String name = parts[1].substring(0, parts[1].lastIndexOf('.'));
            JSONArray layers = found(scenes.get(name), name);
            if (parts[1].endsWith(".json")) {
                json(exchange, 200, new JSONObject().put("name", name).put("layers", layers));
                return;
            }
            StringBuilder xml = new StringBuilder("<Scene name=\"" + name + "\">");
            for (int i = 0; i < layers.length(); i++) {
                xml.append("<Layer name=\"").append(layers.getJSONObject(i).getString("name")).append("\"/>");
            }
            send(exchange, 200, "text/xml", xml.append("</Scene>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (parts[0].equals("datas") && parts.length == 2) {
            String name = parts[1].replace(".json", "");
            json(exchange, 200, found(datas.get(name), name));
        } else if (parts.length >= 3 && parts[2].equals("revisions")) {
            List<List<String>> held = found(revisions.get(parts[1]), parts[1]);
            int revision = Integer.parseInt(parts[3].replace(".json", ""));
            if (revision < 1 || revision > held.size()) {
                throw new NoSuchElementException("no revision " + revision + " of " + parts[1]);
            }
            json(exchange, 200, new JSONObject().put("revision", revision).put("changedTiles", held.get(revision - 1)));
        } else {
            found(datas.get(parts[1]), parts[1]);
            // Tile, config and index requests get no stored content: the body is just text built
            // from the path, the query and any decoded Basic credentials.
            String text = path.substring(("/datas/" + parts[1] + "/").length()) + " of " + parts[1] + " " + query;
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.startsWith("Basic ")) {
                text += " as " + new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            }
            send(exchange, 200, "application/octet-stream", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static <T> T found(T value, String name) {
        if (value == null) {
            throw new NoSuchElementException(name + " not found");
        }
        return value;
    }
}
