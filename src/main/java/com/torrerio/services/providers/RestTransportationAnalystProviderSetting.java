/*
 * Adds no members, so it carries exactly the shared RestProviderSetting fields.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.spi.RestProviderSetting;

/**
 * RestTransportationAnalystProvider 的配置。
 */
public class RestTransportationAnalystProviderSetting extends RestProviderSetting {

    private static final long serialVersionUID = 1L;
}
