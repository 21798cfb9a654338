/*
 * A Path extended with the facility it reaches, typed to match the overload used (node ID or
 * point), and that facility's index among the inputs.
 */
package com.torrerio.services.components.commontypes;

/**
 * 最近设施分析中从事件点到一个设施点（或反向）的路径。
 *
 * @param <T> 结点 ID（Integer）或坐标点（Point2D）
 */
public class ClosestFacilityPath<T> extends Path {

    private static final long serialVersionUID = 1L;

    public T facility;

    /**
     * 设施点在输入设施数组中的索引。
     */
    public int facilityIndex;
}
