/*
 * Three bare message keys for RestTransportationAnalystProvider, covering network data and the
 * service URL.
 */
package com.torrerio.services.providers.resource;

/**
 * RestTransportationAnalystProvider 的资源键，资源包为 com.torrerio.services.providers.RTAPResource。
 */
public enum RTAPResource {
    NONETWORKDATA,
    REQUEST_NETWORKDATANAME_EXCETION,
    INVALID_SERVICE_URL
}
