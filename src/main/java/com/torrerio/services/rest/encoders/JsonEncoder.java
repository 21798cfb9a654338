/*
 * Encodes any object as a JSON string through JsonConverter.toJson and wraps it in a Restlet
 * string representation tagged with the requested media type.
 */
package com.torrerio.services.rest.encoders;

import java.util.Arrays;
import java.util.List;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

import com.torrerio.services.rest.util.JsonConverter;

/**
 * JSON 编码器，由 JavaBeanJsonUtils 实现。
 */
public class JsonEncoder extends Encoder {

    @Override
    public Representation toRepresentation(MediaType mediaType, Object object) {
        StringRepresentation representation = new StringRepresentation(JsonConverter.toJson(object), mediaType);
        // The character set is set explicitly so that clients decode non-ASCII text in the JSON as
        // UTF-8.
        representation.setCharacterSet(CharacterSet.UTF_8);
        return representation;
    }

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        // Only application/json is declared, although toRepresentation does not check the media
        // type it is given.
        return Arrays.asList(MediaType.APPLICATION_JSON);
    }
}
