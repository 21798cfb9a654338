/*
 * Whether an analysis returns only the dataset or the dataset plus its records.
 */
package com.torrerio.services.components.commontypes;

/**
 * 分析结果的返回模式。
 */
public enum DataReturnMode {
    DATASET_ONLY, DATASET_AND_RECORDSET
}
