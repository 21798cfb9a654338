/*
 * Tests three utilities: ParameterizedFormat filling placeholders and expanding a bracketed range;
 * XMLReader fetching and reading a document from a local JDK HttpServer that demands Basic
 * credentials; and RestProviderCache returning stored bytes for a matching request, missing when
 * the body differs and after clearCache.
 */
package com.torrerio.services.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.restlet.Request;
import org.restlet.data.Method;
import org.restlet.representation.StringRepresentation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpServer;

public class UtilTest {

    @Test
    public void parameterizedFormatFillsPlaceholdersAndExpandsRanges() {
        // {map} takes world, and the bracket repeats its pattern z:{levels} once per
        // comma-separated value of levels, so 1,2 becomes z:1,z:2, as the assertion below expects.
        ParameterizedFormat format = ParameterizedFormat.simplePlaceHolderFormat("/maps/{map}/tiles?level=[z:{levels}]");
        String text = format.format(new ParameterizedFormat.Parameter[] {
                new ParameterizedFormat.SimpleParameter("map", "world"),
                new ParameterizedFormat.SimpleParameter("levels", "1,2") });
        assertEquals("/maps/world/tiles?level=z:1,z:2", text);
    }

    @Test
    public void xmlReaderReadsDocumentWithBasicAuth() throws Exception {
        // Port 0 lets the system choose a free port, which the test reads back through getAddress
        // to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // This is the header a Basic client sends for user and secret: the scheme word, a space,
        // then Base64 of user:secret.
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        server.createContext("/caps.xml", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = "<Layers><Layer name=\"roads\" srs=\"EPSG:4326\">Roads</Layer><Layer name=\"rivers\">Rivers</Layer></Layers>"
                    .getBytes(StandardCharsets.UTF_8);
            // Any other header gets 401 with a challenge and no body (length -1), so the document
            // arrives only if XMLReader sends these credentials.
            if (!expected.equals(auth)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"gis\"");
                exchange.sendResponseHeaders(401, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/caps.xml";
            Document document = XMLReader.getDocumentByPraseUrl(url, "user", "secret");
            assertNotNull(document);
            assertArrayEquals(new String[] { "Roads", "Rivers" }, XMLReader.getChildNodeValues(document, "/Layers/Layer"));
            Node roads = document.getElementsByTagName("Layer").item(0);
            // The roads element has no style attribute, and a size of 2 shows that absent
            // attributes are left out of the map rather than stored as null.
            Map<String, String> attributes = XMLReader.getNodeAttributes(roads, new String[] { "name", "srs", "style" });
            assertEquals("roads", attributes.get("name"));
            assertEquals("EPSG:4326", attributes.get("srs"));
            assertEquals(2, attributes.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void restProviderCacheKeysOnMethodUrlAndBody() {
        RestProviderCache cache = new RestProviderCache("http://localhost/rest", null);
        try {
            Request request = new Request(Method.POST, "http://localhost/rest/data/featureResults.json");
            request.setEntity(new StringRepresentation("{\"ids\":[1]}"));
            cache.cache(request, new byte[] { 1, 2 });

            Request same = new Request(Method.POST, "http://localhost/rest/data/featureResults.json");
            same.setEntity(new StringRepresentation("{\"ids\":[1]}"));
            // A separate Request with equal method, URL and body finds the stored entry.
            assertArrayEquals(new byte[] { 1, 2 }, cache.getCache(same));

            Request other = new Request(Method.POST, "http://localhost/rest/data/featureResults.json");
            other.setEntity(new StringRepresentation("{\"ids\":[2]}"));
            // Only the body differs, so the lookup misses.
            assertNull(cache.getCache(other));

            cache.clearCache();
            assertNull(cache.getCache(same));
        } finally {
            cache.close();
        }
    }
}
