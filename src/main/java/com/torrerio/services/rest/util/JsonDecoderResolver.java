/*
 * Decoder for particular classes: canDecoder reports whether a class is handled, and the toObject
 * overloads decode JSON text, optionally with decoder settings.
 */
package com.torrerio.services.rest.util;

import org.json.JSONException;

/**
 * 特定类型的 JSON 解码器，由 JavaBeanJsonUtils 和 FastJsonUtils 在解码时优先使用。
 */
@SuppressWarnings("rawtypes")
public interface JsonDecoderResolver {

    boolean canDecoder(Class clazz);

    Object toObject(String jsonText, Class clazz) throws JSONException;

    Object toObject(String jsonText, Class clazz, DecoderSetting settings) throws JSONException;
}
