/*
 * Buffer parameter holding only the distance, which Example sets to 1.
 */
package com.torrerio.services.components.commontypes;

/**
 * 缓冲区分析参数。
 */
public class BufferAnalystParameter {
    public double distance;
}
