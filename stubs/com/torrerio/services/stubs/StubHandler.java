package com.torrerio.services.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONObject;

import com.torrerio.services.rest.MethodResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Base of the stand-in service's endpoint groups: request parsing and answers in the forms the providers read.
 * An IllegalArgumentException answers 400, a NoSuchElementException 404, anything else 500, each as
 * {"error":{"code":..,"errorMsg":..}}, or as a serialized MethodResult for a .java resource.
 */
public abstract class StubHandler implements HttpHandler {

    protected abstract void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
            serve(exchange, decode(path), query(exchange));
        } catch (IllegalArgumentException e) {
            error(exchange, 400, e.getMessage());
        } catch (NoSuchElementException e) {
            error(exchange, 404, e.getMessage());
        } catch (Exception e) {
            error(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    protected static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                result.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
            } else if (!pair.isEmpty()) {
                result.put(decode(pair), "");
            }
        }
        return result;
    }

    protected static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * The HTTP method, or the one a POST names in its _method query parameter.
     */
    protected static String method(HttpExchange exchange, Map<String, String> query) {
        String m = query.get("_method");
        return m != null ? m.toUpperCase() : exchange.getRequestMethod().toUpperCase();
    }

    protected static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Answers JSON text: a JSONObject, JSONArray, number, boolean or an already encoded string.
     */
    protected static void json(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json;charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers a Java-serialized object, as the .java resources do.
     */
    protected static void java(HttpExchange exchange, int status, Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        send(exchange, status, "application/x-java-serialized-object", bytes.toByteArray());
    }

    protected static void error(HttpExchange exchange, int status, String message) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith(".java")) {
            java(exchange, status, new MethodResult(false, new MethodResult.HttpError(status, message)));
            return;
        }
        JSONObject error = new JSONObject();
        try {
            error.put("code", status);
            error.put("errorMsg", message);
            json(exchange, status, new JSONObject().put("succeed", false).put("error", error));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
