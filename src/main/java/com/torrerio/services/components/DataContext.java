/*
 * Immutable pairing of the data providers and the DataConfig handed to the data component. The
 * list reference is kept as given, so later changes the caller makes to that list show through
 * getProviders.
 */
package com.torrerio.services.components;

import java.util.List;

import com.torrerio.services.components.spi.DataProvider;

/**
 * 数据上下文：数据组件使用的数据服务提供者及配置。
 */
public class DataContext {

    private final List<DataProvider> providers;
    private final DataConfig config;

    public DataContext(List<DataProvider> providers, DataConfig config) {
        this.providers = providers;
        this.config = config;
    }

    public List<DataProvider> getProviders() {
        return providers;
    }

    public DataConfig getConfig() {
        return config;
    }
}
