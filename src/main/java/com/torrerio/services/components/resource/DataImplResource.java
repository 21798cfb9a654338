package com.torrerio.services.components.resource;

import ch.qos.cal10n.BaseName;
import ch.qos.cal10n.Locale;
import ch.qos.cal10n.LocaleData;

/**
 * 数据组件的资源键。
 */
@BaseName("com.torrerio.services.components.DataImplResource")
@LocaleData({ @Locale("en") })
public enum DataImplResource {
    CONSTRUCT_CONTEXT_NULL,
    NOTSUPPORTBATCHEDIT,
    DISPOSE_EXCEPTION,
    NOTEDITABLE,
    GETPROVIDER_NULL
}
