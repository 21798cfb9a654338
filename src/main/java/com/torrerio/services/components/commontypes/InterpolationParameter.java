/*
 * Common interpolation inputs. The source is a dataset, optionally filtered by a query, or an
 * explicit point array. Z values come from a named field. The output has a resolution, a search
 * setup, bounds, an optional clip geometry and a target dataset.
 */
package com.torrerio.services.components.commontypes;

/**
 * 插值分析参数的公共部分：输入数据集或点串、结果数据集与搜索方式。
 */
public class InterpolationParameter {
    public String inputDatasourceName;
    public String inputDatasetName;
    public Point2D[] inputPoints;
    public QueryParameter filterQueryParameter;
    public String zValueFieldName;
    public double zValueScale;
    public double resolution;
    public double searchRadius;
    public String searchMode;
    public int expectedCount;
    public int maxPointCountForInterpolation;
    public int maxPointCountInNode;
    public String pixelFormat;
    public Rectangle2D bounds;
    public Geometry clipParam;
    public String outputDatasetName;
    public String outputDatasourceName;
}
