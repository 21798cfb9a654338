/*
 * A Path that also records the order in which it visits the input points.
 */
package com.torrerio.services.components.commontypes;

/**
 * 旅行商分析得到的路径。
 */
public class TSPPath extends Path {

    private static final long serialVersionUID = 1L;

    /**
     * 路径依次经过的点在输入点数组中的索引。
     */
    public int[] stopIndexes;
}
