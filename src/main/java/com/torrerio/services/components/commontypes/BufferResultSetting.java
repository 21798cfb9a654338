/*
 * Dataset buffer result options: keep attributes, union the buffers, and where results go.
 */
package com.torrerio.services.components.commontypes;

/**
 * 数据集缓冲区分析的结果设置。
 */
public class BufferResultSetting {
    public boolean isAttributeRetained;
    public boolean isUnion;
    public DataReturnOption dataReturnOption;
}
