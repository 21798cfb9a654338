/*
 * One route in a multi-traveling-salesman result. T is a node ID or a point, used both for the
 * center and for each node visited.
 */
package com.torrerio.services.components.commontypes;

/**
 * 多旅行商（物流配送）分析中一个配送中心的配送路径。
 *
 * @param <T> 结点 ID（Integer）或坐标点（Point2D）
 */
public class MTSPPath<T> extends TSPPath {

    private static final long serialVersionUID = 1L;

    public T center;

    public T[] nodesVisited;
}
