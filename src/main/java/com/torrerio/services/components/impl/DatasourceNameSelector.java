/*
 * ProviderSelector that accepts a provider when any one of its datasource names equals the
 * configured name.
 */
package com.torrerio.services.components.impl;

import com.torrerio.services.components.spi.ProviderSelector;

/**
 * 选择持有指定数据源的数据服务提供者。
 */
public class DatasourceNameSelector implements ProviderSelector {

    private final String datasourceName;

    public DatasourceNameSelector(String datasourceName) {
        this.datasourceName = datasourceName;
    }

    /**
     * Builds a fresh name list on each call. A non-DataProvider never matches, while a null
     * datasourceName matches a provider that reports a null name.
     */
    @Override
    public boolean select(Object provider) {
        return new DatasourceNameMaping().getNames(provider).contains(datasourceName);
    }
}
