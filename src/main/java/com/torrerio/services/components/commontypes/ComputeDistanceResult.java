/*
 * Minimum-distance result: one distance per input object, plus the name and datasource of any
 * result dataset.
 */
package com.torrerio.services.components.commontypes;

/**
 * 最小距离计算结果：每个输入对象到参考对象的最小距离及结果数据集。
 */
public class ComputeDistanceResult {
    public double[] distances;
    public String datasetName;
    public String datasourceName;
}
