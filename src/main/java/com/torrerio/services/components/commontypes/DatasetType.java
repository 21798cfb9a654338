/*
 * Dataset types used by DatasetInfo and createDataset.
 */
package com.torrerio.services.components.commontypes;

/**
 * 数据集类型。
 */
public enum DatasetType {
    POINT,
    LINE,
    REGION,
    TEXT,
    TABULAR,
    LINEM,
    IMAGE,
    GRID
}
