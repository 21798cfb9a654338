/*
 * Extends SupplyCenter, so each result keeps the center's nodeID and maxWeight next to its
 * assignment totals and inherits the Serializable contract.
 */
package com.torrerio.services.components.commontypes;

/**
 * 选址分区分析结果中的一个资源供给中心及其分配到的需求点数和总耗费。
 */
public class SupplyResult extends SupplyCenter {

    private static final long serialVersionUID = 1L;

    public int demandCount;

    public double totalWeight;
}
