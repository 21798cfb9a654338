package com.torrerio.services.components.spi;

import com.torrerio.services.components.SpatialAnalyst;

/**
 * 空间分析服务提供者：以数据集标识（"名称@数据源"）或几何对象完成空间分析组件的各项分析。
 */
public interface SpatialAnalystProvider extends SpatialAnalyst {
}
