/*
 * JSON implementation of Decoder that forwards each decode call to a single JavaBeanJsonUtils
 * instance it owns. It narrows the declared exception to JSONException and adds array decoding
 * from either text or a parsed JSONArray. Callers can register per-type field restrictions on that
 * same instance before decoding. It advertises only application/json.
 */
package com.torrerio.services.rest.decoders;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.restlet.data.MediaType;

import com.torrerio.services.rest.util.JavaBeanJsonUtils;
import com.torrerio.services.rest.util.JsonConverter;

/**
 * JSON 解码器，由 JavaBeanJsonUtils 实现。
 */
public class JsonDecoder extends Decoder {

    /**
     * Each decoder has its own instance, so restrictions added through one decoder are handed only
     * to that decoder's utils.
     */
    private final JavaBeanJsonUtils utils = new JavaBeanJsonUtils();

    @Override
    public <T> T toObject(String entityString, Class<T> clazz) throws JSONException {
        return utils.toObject(entityString, clazz);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map<String, Object> toMap(String entityString, Map<String, Class> condition) {
        return utils.toMap(entityString, condition);
    }

    @Override
    public <T> List<T> toList(String entityString, Class<T> clazz) throws JSONException {
        return utils.toList(entityString, clazz);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Set toSet(String entityString, Class clazz) throws JSONException {
        return utils.toSet(entityString, clazz);
    }

    /**
     * Parses the whole text as a JSONArray first, so text that is not a JSON array throws
     * JSONException before any conversion.
     */
    public Object toArray(String entityString, Class<?> componentType) throws JSONException {
        return toArray(new JSONArray(entityString), componentType);
    }

    /**
     * The result is typed as Object because an array of a primitive componentType is not an
     * Object[].
     */
    public Object toArray(JSONArray jsonArray, Class<?> componentType) throws JSONException {
        return utils.toArray(jsonArray, componentType);
    }

    /**
     * Registers the restriction for one field of one type on the shared utils, ahead of decoding.
     */
    public void addTypeRestrict(Class<?> type, String field, JsonConverter.FieldInfo restrict) {
        utils.addTypeRestrict(type, field, restrict);
    }

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        // Arrays.asList returns a fixed-size list, so callers cannot add media types to it.
        return Arrays.asList(MediaType.APPLICATION_JSON);
    }
}
