/*
 * Spatial relation query: source and reference filters, with QueryParameter.name as
 * "name@datasource", the relation type, border handling, what to return, and paging by start
 * record and expected count.
 */
package com.torrerio.services.components.commontypes;

/**
 * 空间关系分析参数：源数据集与参考数据集（QueryParameter.name 为 "名称@数据源"）。
 */
public class GeoRelationParameter {
    public QueryParameter sourceFilter;
    public QueryParameter referenceFilter;
    public String spatialRelationType;
    public boolean isBorderInside;
    public boolean returnFeature;
    public boolean returnGeoRelatedOnly;
    public int startRecord;
    public int expectCount;
}
