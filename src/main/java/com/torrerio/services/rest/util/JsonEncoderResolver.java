package com.torrerio.services.rest.util;

/**
 * 特定类型的 JSON 编码器，由 JavaBeanJsonUtils 和 FastJsonUtils 在编码时优先使用。
 */
public interface JsonEncoderResolver {

    boolean canEncoder(Class<?> type);

    /**
     * 返回 JSONObject、JSONArray 或 JSON 原生值。
     */
    Object toFormatedObject(Object object);
}
