/*
 * A serializable route from network analysis: edges and nodes passed, as both features and IDs,
 * guidance items, the line itself, per-stop costs and a weight.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 交通网络分析得到的一条路径。
 */
public class Path implements Serializable {

    private static final long serialVersionUID = 1L;

    public Feature[] edgeFeatures;

    public int[] edgeIDs;

    public Feature[] nodeFeatures;

    public int[] nodeIDs;

    public PathGuideItem[] pathGuideItems;

    /**
     * 路径的线几何对象。
     */
    public Geometry route;

    /**
     * 相邻两个经过点之间的耗费。
     */
    public double[] stopWeights;

    public double weight;
}
