/*
 * Accepts or rejects one candidate provider, passed as a plain Object.
 */
package com.torrerio.services.components.spi;

public interface ProviderSelector {

    boolean select(Object provider);
}
