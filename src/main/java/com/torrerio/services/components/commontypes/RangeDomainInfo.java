/*
 * A range domain that allows field values from min to max inclusive, tagged "RANGE".
 */
package com.torrerio.services.components.commontypes;

/**
 * 范围值域：字段值须在 [min, max] 内。
 */
public class RangeDomainInfo extends DomainInfo {

    public double min;
    public double max;

    public RangeDomainInfo() {
        type = "RANGE";
    }
}
