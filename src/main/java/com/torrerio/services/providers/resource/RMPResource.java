/*
 * Bare keys for RestMapProvider's messages about parameters, configuration, map existence,
 * initialization, URLs and encoding.
 */
package com.torrerio.services.providers.resource;

/**
 * RestMapProvider 的资源键，资源包为 com.torrerio.services.providers.RMPResource。
 */
public enum RMPResource {
    PARAM_NULL,
    INVALID_CONFIG_TYPE,
    MAP_NAME_NOT_EXIST,
    NULL_MAPPARAMETER,
    NOT_INITED,
    INVALID_SERVICE_URL,
    DECODE_RESULT_EXCEPTION,
    ENCODE_EXCEPTION,
    LAYERSNULL,
    MAP_NOTEXIST
}
