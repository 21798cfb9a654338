/*
 * Shared fields of the minimum-distance parameters: the reference dataset and its filter, the
 * distance range, and whether and under what name a result dataset is created. The two subclasses
 * add the input, either as a dataset or as geometries.
 */
package com.torrerio.services.components.commontypes;

/**
 * 最小距离计算参数的公共部分：参考数据集、距离范围与结果数据集。
 */
public abstract class AbstractComputeMinDistanceParameter {
    public String referenceDatasetName;
    public String referenceDatasourceName;
    public QueryParameter referenceFilterQueryParameter;
    public double minDistance;
    public double maxDistance;
    public boolean isCreateResultDataset;
    public String resultDatasetName;
}
