/*
 * Serializable result of TrafficTransferAnalystProvider.findTransferPath, holding the TransferLine
 * segments in order along with summary counts.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 换乘导引：依次乘坐的线路段、换乘次数和总距离。
 */
public class TransferGuide implements Serializable {

    private static final long serialVersionUID = 1L;

    public TransferLine[] items;

    public int transferCount;

    public double totalDistance;
}
