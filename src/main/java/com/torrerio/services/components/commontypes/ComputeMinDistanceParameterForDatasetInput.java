/*
 * Minimum-distance parameter whose inputs come from a dataset, optionally narrowed by a query
 * filter.
 */
package com.torrerio.services.components.commontypes;

/**
 * 以数据集为输入的最小距离计算参数。
 */
public class ComputeMinDistanceParameterForDatasetInput extends AbstractComputeMinDistanceParameter {
    public String inputDatasetName;
    public String inputDatasourceName;
    public QueryParameter inputFilterQueryParameter;
}
