/*
 * ProviderSelector that accepts only transportation analyst providers whose network dataset name
 * equals the configured one exactly, case-sensitively.
 */
package com.torrerio.services.components.impl;

import com.torrerio.services.components.spi.ProviderSelector;

/**
 * 选择网络数据集名称为指定名称的交通网络分析服务提供者。
 */
public class NetworkDatasetNameSelector implements ProviderSelector {

    private final String networkDataName;

    public NetworkDatasetNameSelector(String networkDataName) {
        this.networkDataName = networkDataName;
    }

    /**
     * networkDataName must be non-null, or this throws NullPointerException; providers whose
     * mapping yields null never match.
     */
    @Override
    public boolean select(Object provider) {
        return networkDataName.equals(new NetworkDatasetNameMapping().getName(provider));
    }
}
