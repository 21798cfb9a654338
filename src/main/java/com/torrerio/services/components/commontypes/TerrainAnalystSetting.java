package com.torrerio.services.components.commontypes;

/**
 * 地形分析的设置。
 */
public class TerrainAnalystSetting {
}
