/*
 * Serializable value naming one supply center by its network node ID, together with a maximum cost
 * limit.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 选址分区分析中的资源供给中心。
 */
public class SupplyCenter implements Serializable {

    private static final long serialVersionUID = 1L;

    public int nodeID;

    /**
     * 资源供给中心的最大耗费（阻值）。
     */
    public double maxWeight;
}
