/*
 * Abstract base for encoders: each turns an object into a Restlet representation of a given media
 * type and declares which media types it supports.
 */
package com.torrerio.services.rest.encoders;

import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/**
 * 编码器：把对象编码为某种媒体类型的表述。
 */
public abstract class Encoder {

    public abstract Representation toRepresentation(MediaType mediaType, Object object);

    /**
     * 编码器支持的媒体类型。
     */
    protected abstract List<MediaType> createSupportedMediaTypes();
}
