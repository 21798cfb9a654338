/*
 * Two calls: whether a dataset supports feature metadata, and the metadata of one feature, looked
 * up by its integer ID.
 */
package com.torrerio.services.components.spi;

import com.torrerio.services.components.commontypes.FeatureMetadata;

/**
 * 支持要素元数据的数据服务提供者。
 */
public interface FeatureMetadataCapabilities {

    boolean supportFeatureMetadatas(String datasourceName, String datasetName);

    FeatureMetadata getFeatureMetadata(String datasourceName, String datasetName, int id);
}
