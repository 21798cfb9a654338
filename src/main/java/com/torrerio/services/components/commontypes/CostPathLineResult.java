package com.torrerio.services.components.commontypes;

/**
 * 最小耗费路径分析结果。
 */
public class CostPathLineResult {
}
