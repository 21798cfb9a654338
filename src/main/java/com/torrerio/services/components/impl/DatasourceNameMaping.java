/*
 * Maps a provider object to the names of its datasources; DatasourceNameSelector uses it to match
 * providers by datasource.
 */
package com.torrerio.services.components.impl;

import java.util.ArrayList;
import java.util.List;

import com.torrerio.services.components.commontypes.DatasourceInfo;
import com.torrerio.services.components.spi.DataProvider;

/**
 * 以数据源名称作为数据服务提供者的名称：一个提供者可有多个数据源。
 */
public class DatasourceNameMaping {

    /**
     * Returns a new list on each call. The list is empty when the provider is not a DataProvider
     * or reports null infos, and it keeps duplicate and null names in the order the provider lists
     * them.
     */
    public List<String> getNames(Object provider) {
        List<String> names = new ArrayList<String>();
        if (provider instanceof DataProvider) {
            List<DatasourceInfo> infos = ((DataProvider) provider).getDatasourceInfos();
            if (infos != null) {
                for (DatasourceInfo info : infos) {
                    names.add(info.name);
                }
            }
        }
        return names;
    }
}
