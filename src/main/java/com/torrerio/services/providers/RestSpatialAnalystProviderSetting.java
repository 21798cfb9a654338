/*
 * Adds no members, so it holds only the shared RestProviderSetting fields.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.spi.RestProviderSetting;

/**
 * RestSpatialAnalystProvider 的配置。
 */
public class RestSpatialAnalystProviderSetting extends RestProviderSetting {

    private static final long serialVersionUID = 1L;
}
