/*
 * Reports success, a message and information on the dataset produced by interpolation.
 */
package com.torrerio.services.components.commontypes;

/**
 * 插值分析结果：结果数据集的信息。
 */
public class InterpolationResult {
    public boolean succeed;
    public String msg;
    public DatasetInfo resultDatasetInfo;
}
