/*
 * Dataset analysis outcome: success flag, message, and the result dataset as "name@datasource".
 */
package com.torrerio.services.components.commontypes;

/**
 * 数据集空间分析结果：结果数据集（"名称@数据源"）。
 */
public class DatasetSpatialAnalystResult {
    public boolean succeed;
    public String message;
    public String dataset;
}
