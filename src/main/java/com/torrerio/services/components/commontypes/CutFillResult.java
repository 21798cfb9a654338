package com.torrerio.services.components.commontypes;

/**
 * 填挖方分析结果。
 */
public class CutFillResult {
}
