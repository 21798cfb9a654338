/*
 * Inputs for location-allocation analysis: the candidate supply centers, how many of them to
 * choose, the direction of allocation, and the names of the weight field and the turn weight
 * field.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 选址分区分析参数。
 */
public class LocationAnalystParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    public SupplyCenter[] supplyCenters;

    public boolean isFromCenter;

    public int expectedSupplyCenterCount;

    public String weightName;

    public String turnWeightField;
}
