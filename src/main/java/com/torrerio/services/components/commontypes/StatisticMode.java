package com.torrerio.services.components.commontypes;

/**
 * 字段统计方式；名称即统计资源的 URL 片段。
 */
public enum StatisticMode {
    MAX,
    MIN,
    AVERAGE,
    SUM
}
