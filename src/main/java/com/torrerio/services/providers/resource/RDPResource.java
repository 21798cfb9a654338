/*
 * Bare keys for RestDataProvider's messages, covering URL checks, request and response stream
 * handling, JSON parsing, and bounds and field checks.
 */
package com.torrerio.services.providers.resource;

/**
 * RestDataProvider 的资源键，资源包为 com.torrerio.services.providers.RDPResource。
 */
public enum RDPResource {
    INVALID_SERVICE_URL,
    PARAM_NULL,
    GETSTREAMFROMREQUESTENTITY,
    INPUTSTREAMTOSTRING,
    NOTJSONSTRING,
    RENAMEDATASETNOTSUPPORTED,
    BOUNDS_INVALID,
    QUERYPARAMETERNAMENULL,
    ERRORMSG_NULL,
    REQUEST_NOT_SUCCESS,
    UPDATEFIELDINFOSFAIL,
    FIELDLESSTHANZERO
}
