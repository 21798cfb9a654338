package com.torrerio.services.components.commontypes;

/**
 * 几何对象空间分析的结果设置。
 */
public class GeometrySpatialAnalystResultSetting {
}
