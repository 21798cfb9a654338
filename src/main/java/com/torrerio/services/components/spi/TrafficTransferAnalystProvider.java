/*
 * Contract for a public transit transfer analysis provider. Both searches come in two forms,
 * taking either coordinates or stop IDs given as long. findTransferSolutions returns candidate
 * TransferSolutions under a TrafficTransferAnalystParameter, while findTransferPath turns a
 * TransferLine array into a TransferGuide. getName and the keyword stop search complete the
 * contract.
 */
package com.torrerio.services.components.spi;

import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.TrafficTransferAnalystParameter;
import com.torrerio.services.components.commontypes.TransferGuide;
import com.torrerio.services.components.commontypes.TransferLine;
import com.torrerio.services.components.commontypes.TransferSolutions;
import com.torrerio.services.components.commontypes.TransferStopInfo;

/**
 * 交通换乘分析服务提供者。
 */
public interface TrafficTransferAnalystProvider {

    TransferSolutions findTransferSolutions(Point2D start, Point2D end, TrafficTransferAnalystParameter parameter);

    TransferSolutions findTransferSolutions(long startStopID, long endStopID,
            TrafficTransferAnalystParameter parameter);

    /**
     * 按选定的乘车线路求起点到终点的换乘导引。
     */
    TransferGuide findTransferPath(Point2D start, Point2D end, TransferLine[] lines);

    TransferGuide findTransferPath(long startStopID, long endStopID, TransferLine[] lines);

    String getName();

    /**
     * 查找名称中含有关键字的站点，returnPosition 为 true 时同时返回站点坐标。
     */
    TransferStopInfo[] findStopsByKeyWord(String keyWord, boolean returnPosition);
}
