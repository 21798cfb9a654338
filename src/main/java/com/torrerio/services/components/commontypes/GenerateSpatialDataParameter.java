/*
 * Dynamic segmentation input: the route dataset and its ID field, the event table and its route ID
 * field, and the names of the measure, start, end, offset and error fields.
 */
package com.torrerio.services.components.commontypes;

/**
 * 动态分段生成空间数据的参数。
 */
public class GenerateSpatialDataParameter {
    public String routeDataset;
    public String routeIDField;
    public String eventTable;
    public String eventRouteIDField;
    public String measureField;
    public String measureStartField;
    public String measureEndField;
    public String measureOffsetField;
    public String errorInfoField;
}
