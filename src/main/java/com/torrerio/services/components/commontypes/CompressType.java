/*
 * Compression used for 3D data: none or gzip.
 */
package com.torrerio.services.components.commontypes;

/**
 * 三维数据的压缩方式。
 */
public enum CompressType {
    NONE, GZIP
}
