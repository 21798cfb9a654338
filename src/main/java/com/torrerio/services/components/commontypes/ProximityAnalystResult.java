/*
 * Thiessen polygons from proximity analysis, plus the dataset and datasource that hold them.
 */
package com.torrerio.services.components.commontypes;

/**
 * 邻近分析结果：泰森多边形及结果数据集。
 */
public class ProximityAnalystResult {
    public Geometry[] regions;
    public String datasetName;
    public String datasourceName;
}
