/*
 * Results of location-allocation analysis: one array of supply-center results and one of demand
 * results.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 选址分区分析结果。
 */
public class LocationAnalystResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public SupplyResult[] supplyResults;

    public DemandResult[] demandResults;
}
