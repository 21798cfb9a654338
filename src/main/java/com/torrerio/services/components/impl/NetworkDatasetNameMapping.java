/*
 * Reads the network dataset name of a TransportationAnalystProvider, which is the key
 * NetworkDatasetNameSelector compares against.
 */
package com.torrerio.services.components.impl;

import com.torrerio.services.components.spi.TransportationAnalystProvider;

/**
 * 以网络数据集名称作为交通网络分析服务提供者的名称。
 */
public class NetworkDatasetNameMapping {

    /**
     * Returns null for any object that is not a TransportationAnalystProvider, including null
     * itself.
     */
    public String getName(Object provider) {
        if (provider instanceof TransportationAnalystProvider) {
            return ((TransportationAnalystProvider) provider).getNetworkDataName();
        }
        return null;
    }
}
