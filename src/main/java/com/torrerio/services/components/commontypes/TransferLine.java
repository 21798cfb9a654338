/*
 * One ride in a transfer solution: the line ridden and the boarding and alighting stops, each
 * given both as an index along the line and as a name.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 换乘方案中的一段乘车：乘坐的线路及上、下车站点。
 */
public class TransferLine implements Serializable {

    private static final long serialVersionUID = 1L;

    public long lineID;

    public String lineName;

    /**
     * 上车站点在线路中的索引。
     */
    public int startStopIndex;

    public String startStopName;

    /**
     * 下车站点在线路中的索引。
     */
    public int endStopIndex;

    public String endStopName;
}
