/*
 * Overlay result options: tolerance, fields kept from each side, and where results go.
 */
package com.torrerio.services.components.commontypes;

/**
 * 数据集叠加分析的结果设置。
 */
public class DatasetOverlayResultSetting {
    public double tolerance;
    public String[] sourceDatasetFields;
    public String[] operateDatasetFields;
    public DataReturnOption dataReturnOption;
}
