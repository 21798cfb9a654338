/*
 * Round-trips beans through the project's codecs: FastJsonEncoder and FastJsonDecoder as stream
 * providers and text converters, FastJsonUtils with registered resolvers, JsonConverter with
 * JsonDecoder, and JavaStreamConverter over Java serialization. The nested Node, Route and Bag
 * classes supply nested objects, an enum, generic lists and raw fields, and route() builds a fresh
 * sample for each use. Beyond round trips, the tests pin down null and empty input, non-finite
 * numbers, type restrictions on raw fields, and which types the decoders refuse to build.
 */
package com.torrerio.services.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.restlet.data.MediaType;

import com.torrerio.services.components.commontypes.FieldInfo;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.rest.decoders.FastJsonDecoder;
import com.torrerio.services.rest.decoders.JsonDecoder;
import com.torrerio.services.rest.encoders.FastJsonEncoder;
import com.torrerio.services.rest.util.DecoderSetting;
import com.torrerio.services.rest.util.FastJsonUtils;
import com.torrerio.services.rest.util.JavaStreamConverter;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.rest.util.JsonDecoderResolver;
import com.torrerio.services.rest.util.JsonEncoderResolver;

public class CodecTest {

    /**
     * The enum field lets tests check that enums are written by name and read back.
     */
    public enum Kind { ROAD, RIVER }

    /**
     * Node has a public no-argument constructor next to the package-private one used by route()
     * and NodeResolver.
     */
    public static class Node {
        public String name;
        public double x;

        public Node() {
        }

        Node(String name, double x) {
            this.name = name;
            this.x = x;
        }
    }

    /**
     * Route mixes a string, an enum, a nested Node and a List<Node>, whose elements come back as
     * Node only if the field's generic type is honoured.
     */
    public static class Route {
        public String name;
        public Kind kind;
        public Node start;
        public List<Node> nodes;
    }

    /**
     * Bag's raw List and Object fields carry no element or value type, so decoding them into Nodes
     * depends on the type restrictions added in typeRestrictsGiveRawFieldsTheirTypes.
     */
    @SuppressWarnings("rawtypes")
    public static class Bag {
        public List items;
        public Object any;
    }

    /** Writes a Node as "name@x" and reads it back. */
    public static class NodeResolver implements JsonEncoderResolver, JsonDecoderResolver {
        @Override
        public boolean canEncoder(Class<?> type) {
            return type == Node.class;
        }

        @Override
        public Object toFormatedObject(Object object) {
            return ((Node) object).name + "@" + ((Node) object).x;
        }

        @SuppressWarnings("rawtypes")
        @Override
        public boolean canDecoder(Class clazz) {
            return clazz == Node.class;
        }

        @SuppressWarnings("rawtypes")
        @Override
        public Object toObject(String jsonText, Class clazz) {
            String[] parts = jsonText.replace("\"", "").split("@");
            return new Node(parts[0], Double.parseDouble(parts[1]));
        }

        @SuppressWarnings("rawtypes")
        @Override
        public Object toObject(String jsonText, Class clazz, DecoderSetting settings) {
            // The settings are ignored, so decoding is the same with or without them.
            return toObject(jsonText, clazz);
        }
    }

    private static Route route() {
        Route route = new Route();
        route.name = "r1";
        route.kind = Kind.RIVER;
        route.start = new Node("a", 1.5);
        // The start node and the first list node are equal in value but separate instances.
        route.nodes = Arrays.asList(new Node("a", 1.5), new Node("b", 2));
        return route;
    }

    @Test
    public void fastJsonEncoderAndDecoderRoundTripAsJaxRsProviders() throws Exception {
        FastJsonEncoder encoder = new FastJsonEncoder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeTo follows the JAX-RS MessageBodyWriter signature; annotations, media type and
        // headers are passed as null, and the test shows the encoder works without them.
        encoder.writeTo(route(), Route.class, Route.class, null, null, null, out);
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Class<Object> type = (Class) Route.class;
        Route back = (Route) new FastJsonDecoder().readFrom(type, Route.class, null, null, null,
                new ByteArrayInputStream(out.toByteArray()));
        assertEquals(Kind.RIVER, back.kind);
        assertEquals("b", back.nodes.get(1).name);

        // toRepresentation wraps the JSON in a Restlet representation whose getText returns the
        // string.
        String text = encoder.toRepresentation(new MediaType("application/fastjson"), route()).getText();
        // Node b was built with the int 2, so x reads back as 2.0.
        assertEquals(2.0, new FastJsonDecoder().toObject(text, Route.class).nodes.get(1).x, 0);
    }

    @Test
    public void fastJsonListOfSharedPointsDecodesAsWritten() throws Exception {
        Point2D shared = new Point2D(1, 2);
        // The same Point2D instance appears twice, and the decoded list must hold three points
        // equal to those written, so the repeated instance has to come back as a full value.
        List<Point2D> points = Arrays.asList(shared, new Point2D(3, 4), shared);
        String text = new FastJsonEncoder().toRepresentation(null, points).getText();
        assertEquals(points, new FastJsonDecoder().toList(text, Point2D.class));
    }

    @Test
    public void fastJsonDecoderGivesCollectionElementsTheirClass() throws Exception {
        FastJsonDecoder decoder = new FastJsonDecoder();
        String text = "[{\"name\":\"a\",\"x\":1}]";
        // toList and toSet both take the element class, so the entries come back as Node and the
        // casts and field reads work.
        assertEquals("a", decoder.toList(text, Node.class).get(0).name);
        assertEquals(1.0, ((Node) decoder.toSet(text, Node.class).iterator().next()).x, 0);
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Class<Object> type = (Class) List.class;
        // Given a raw List class, the element type can only come from the generic type of
        // Route.nodes, which is List<Node>.
        List<?> nodes = (List<?>) decoder.readFrom(type, Route.class.getField("nodes").getGenericType(), null, null,
                null, new ByteArrayInputStream(text.getBytes("UTF-8")));
        assertEquals("a", ((Node) nodes.get(0)).name);
    }

    @Test
    public void fastJsonDecoderAnswersNullForNoValue() throws Exception {
        // Both the JSON literal null and empty text decode to null instead of throwing.
        assertNull(new FastJsonDecoder().toObject("null", Route.class));
        assertNull(new FastJsonDecoder().toObject("", Route.class));
    }

    @Test(expected = com.alibaba.fastjson.JSONException.class)
    public void fastJsonDecoderTakesNoTypeFromOutsideTheProject() throws Exception {
        // An @type naming a JDK class from outside the project is refused with fastjson's
        // JSONException rather than instantiated.
        new FastJsonDecoder().toObject("{\"@type\":\"java.awt.Dimension\",\"width\":1,\"height\":2}", Object.class);
    }

    @Test
    public void fastJsonUtilsUsesRegisteredResolvers() throws Exception {
        // The resolvers are registered through static methods before the FastJsonUtils instance is
        // created.
        FastJsonUtils.addEncoderResolver(new NodeResolver());
        FastJsonUtils.addDecoderResolver(new NodeResolver());
        FastJsonUtils utils = new FastJsonUtils();
        Route route = route();
        // Clearing nodes leaves start as the only Node, so the check on "start" sees just the
        // resolver's text form.
        route.nodes = null;
        String json = utils.toJson(route);
        assertTrue(json, json.contains("\"start\":\"a@1.5\""));
        Route back = utils.fromJson(json, Route.class);
        assertEquals("a", back.start.name);
        assertEquals(1.5, back.start.x, 0);
    }

    @Test
    public void fastJsonUtilsMapsHoldTheAskedKeyAndValueClasses() {
        // The JSON key "7" is text, yet the map must hold the Integer key 7 with Point2D values,
        // so get(7) with an autoboxed Integer finds the entry.
        Map<Integer, Point2D> points = new FastJsonUtils().fromJson("{\"7\":{\"x\":1,\"y\":2}}", Integer.class, Point2D.class);
        assertEquals(new Point2D(1, 2), points.get(7));
    }

    @Test
    public void beanToJsonAndBack() throws Exception {
        // JsonConverter returns org.json objects rather than text, and the enum appears as its
        // name "RIVER".
        Object formatted = new JsonConverter().toFormatedObject(route());
        JSONObject json = (JSONObject) formatted;
        assertEquals("RIVER", json.getString("kind"));
        assertEquals("b", json.getJSONArray("nodes").getJSONObject(1).getString("name"));

        JsonDecoder decoder = new JsonDecoder();
        // formatted.toString() serializes the JSONObject to text, which JsonDecoder reads back
        // into the nested Node and the List<Node>.
        Route back = decoder.toObject(formatted.toString(), Route.class);
        assertEquals(Kind.RIVER, back.kind);
        assertEquals(1.5, back.start.x, 0);
        assertEquals(2.0, back.nodes.get(1).x, 0);

        // A list converts to a JSONArray, and toList with Route.class decodes each element.
        JSONArray array = (JSONArray) new JsonConverter().toFormatedObject(Arrays.asList(route(), route()));
        List<Route> routes = decoder.toList(array.toString(), Route.class);
        assertEquals(2, routes.size());
        assertEquals("a", routes.get(1).nodes.get(0).name);
    }

    @Test
    public void jsonConverterWritesNonFiniteNumbersOfMapsAndListsAsText() {
        // NaN and negative infinity have no JSON number form, so they are written as the strings
        // "NaN" and "-Infinity", inside maps and lists alike.
        assertEquals("{\"a\":\"NaN\"}", JsonConverter.toJson(Collections.singletonMap("a", Double.NaN)));
        assertEquals("[\"-Infinity\"]", JsonConverter.toJson(Arrays.asList(Double.NEGATIVE_INFINITY)));
    }

    @Test
    public void typeRestrictsGiveRawFieldsTheirTypes() throws Exception {
        JsonDecoder decoder = new JsonDecoder();
        // JsonConverter.FieldInfo is a different class from the commontypes FieldInfo imported and
        // used further down.
        JsonConverter.FieldInfo items = new JsonConverter.FieldInfo();
        items.type = List.class;
        items.elementTypes = new Class[] { Node.class };
        // Restrictions are keyed by owning class and field name; here items becomes a List whose
        // elements decode as Node.
        decoder.addTypeRestrict(Bag.class, "items", items);
        JsonConverter.FieldInfo any = new JsonConverter.FieldInfo();
        any.type = Node.class;
        // The raw Object field any is told to decode as Node.
        decoder.addTypeRestrict(Bag.class, "any", any);

        Bag bag = decoder.toObject("{\"items\":[{\"name\":\"a\",\"x\":1}],\"any\":{\"name\":\"b\",\"x\":2}}", Bag.class);
        assertEquals("a", ((Node) bag.items.get(0)).name);
        assertEquals(2.0, ((Node) bag.any).x, 0);
    }

    /**
     * Writes the object with standard Java serialization and wraps the bytes for reading.
     */
    private static ByteArrayInputStream serialized(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void javaStreamConverterReadsTheProjectsTypesOfTheAskedTypeOnly() throws Exception {
        JavaStreamConverter converter = new JavaStreamConverter();
        FieldInfo field = new FieldInfo();
        field.name = "KIND";
        List<FieldInfo> fields = new ArrayList<FieldInfo>(Arrays.asList(field));
        // The ArrayList of project FieldInfo is read back equal when List is the asked type.
        assertEquals(fields, converter.toObject(serialized(fields), List.class));
        // A MethodResult with a nested HttpError comes back whole and keeps the code 404.
        MethodResult result = converter.toObject(
                serialized(new MethodResult(false, new MethodResult.HttpError(404, "none"))), MethodResult.class);
        assertEquals(404, result.getError().getCode());

        // A serialized String asked for as MethodResult gives null rather than a
        // ClassCastException.
        assertNull(converter.toObject(serialized("none"), MethodResult.class));
        // java.awt.Point is not one of the project's types, so it is refused and null is returned
        // even though Object.class was asked for.
        assertNull(converter.toObject(serialized(new java.awt.Point(1, 2)), Object.class));
    }

    @Test(expected = JSONException.class)
    public void malformedJsonRaisesJsonException() throws Exception {
        // Truncated JSON raises org.json's JSONException, not fastjson's.
        new JsonDecoder().toObject("{\"name\": ", Route.class);
    }
}
