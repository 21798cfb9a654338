/*
 * Datasource description with its coordinate and distance units.
 */
package com.torrerio.services.components.commontypes;

/**
 * 数据源信息。
 */
public class DatasourceInfo {

    public String name;
    public String description;
    public Unit coordUnit;
    public Unit distanceUnit;
}
