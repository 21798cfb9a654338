/*
 * Adds no fields or methods, so it carries exactly the shared RestProviderSetting settings.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.spi.RestProviderSetting;

/**
 * RestDataProvider 的配置。
 */
public class RestDataProviderSetting extends RestProviderSetting {

    private static final long serialVersionUID = 1L;
}
