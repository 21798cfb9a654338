package com.torrerio.services.providers.resource;

import ch.qos.cal10n.BaseName;
import ch.qos.cal10n.Locale;
import ch.qos.cal10n.LocaleData;

/**
 * RestTransportationAnalystProvider 的资源键。
 */
@BaseName("com.torrerio.services.providers.RTAPResource")
@LocaleData({ @Locale("en") })
public enum RTAPResource {
    NONETWORKDATA,
    REQUEST_NETWORKDATANAME_EXCETION,
    INVALID_SERVICE_URL
}
