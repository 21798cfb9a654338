/*
 * Declares nothing beyond serialVersionUID, so it holds only the shared RestProviderSetting
 * fields.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.spi.RestProviderSetting;

/**
 * RestTrafficTransferAnalystProvider 的配置。
 */
public class RestTrafficTransferAnalystProviderSetting extends RestProviderSetting {

    private static final long serialVersionUID = 1L;
}
