package com.torrerio.services.components.commontypes;

/**
 * 剖面分析结果。
 */
public class ProfileResult {
}
