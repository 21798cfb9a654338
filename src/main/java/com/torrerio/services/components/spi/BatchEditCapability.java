/*
 * Optional capability that adds a list of features to one dataset in a single call and returns
 * nothing.
 */
package com.torrerio.services.components.spi;

import java.util.List;

import com.torrerio.services.components.commontypes.Feature;

/**
 * 支持批量添加要素的数据服务提供者。
 */
public interface BatchEditCapability {

    void batchAddFeatures(String datasourceName, String datasetName, List<Feature> features);
}
