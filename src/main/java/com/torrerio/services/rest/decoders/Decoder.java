/*
 * Abstract base for decoders that turn entity text into an object, map, list or set of a requested
 * class; subclasses also report the Restlet media types they accept.
 */
package com.torrerio.services.rest.decoders;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.data.MediaType;

/**
 * 解码器：把某种媒体类型的文本解码为对象。
 */
public abstract class Decoder {

    public abstract <T> T toObject(String entityString, Class<T> clazz) throws Exception;

    /**
     * condition maps keys to raw Class objects; unlike the other decode methods, this one declares
     * no checked exception.
     */
    @SuppressWarnings("rawtypes")
    public abstract Map<String, Object> toMap(String entityString, Map<String, Class> condition);

    public abstract <T> List<T> toList(String entityString, Class<T> clazz) throws Exception;

    @SuppressWarnings("rawtypes")
    public abstract Set toSet(String entityString, Class clazz) throws Exception;

    /**
     * 解码器支持的媒体类型。
     */
    protected abstract List<MediaType> createSupportedMediaTypes();
}
