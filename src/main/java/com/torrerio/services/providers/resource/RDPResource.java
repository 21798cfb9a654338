package com.torrerio.services.providers.resource;

import ch.qos.cal10n.BaseName;
import ch.qos.cal10n.Locale;
import ch.qos.cal10n.LocaleData;

/**
 * RestDataProvider 的资源键。
 */
@BaseName("com.torrerio.services.providers.RDPResource")
@LocaleData({ @Locale("en") })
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
