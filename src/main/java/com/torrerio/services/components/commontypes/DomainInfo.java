package com.torrerio.services.components.commontypes;

/**
 * 字段值域信息；type 为 RANGE（范围值域）或 CODE（编码值域）。
 */
public class DomainInfo {

    public String name;
    public String fieldName;
    public String type;
}
