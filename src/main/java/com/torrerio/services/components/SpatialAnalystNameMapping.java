package com.torrerio.services.components;

/**
 * 空间分析组件的名称映射，由 SpatialAnalystImpl 的 {@link Component} 注解指定。
 */
public class SpatialAnalystNameMapping {
}
