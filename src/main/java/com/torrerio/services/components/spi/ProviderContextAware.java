/*
 * The single method through which a provider is handed its ProviderContext.
 */
package com.torrerio.services.components.spi;

public interface ProviderContextAware {

    void setProviderContext(ProviderContext context);
}
