/*
 * Bare keys for TransportationAnalystImpl's messages, covering provider list checks, network
 * dataset name checks, the component context and provider disposal.
 */
package com.torrerio.services.components.resource;

/**
 * TransportationAnalystImpl 的资源键，资源包为 com.torrerio.services.components.TransportationAnalystImplResource。
 */
public enum TransportationAnalystImplResource {
    NULL_PROVIDER_LIST,
    INVALID_PROVIDER_FOUND,
    NO_VALID_PROVIDER_FOUND,
    NULL_NETWORK_DATA_NAME,
    SAME_NETWORK_DATA_NAME,
    NULL_COMPONENT_CONTEXT,
    DISPOSE_PROVIDER_EXCEPTION,
    DISPOSE_PROVIDER_SUCCESS,
    DISPOSE_UNSUPPORTED,
    NOEXIST_NETWORK_DATA_NAME
}
