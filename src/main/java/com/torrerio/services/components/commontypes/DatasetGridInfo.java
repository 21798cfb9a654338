/*
 * Grid dataset info that adds noValue.
 */
package com.torrerio.services.components.commontypes;

/**
 * 栅格数据集信息。
 */
public class DatasetGridInfo extends DatasetInfo {
    private static final long serialVersionUID = 1L;

    public double noValue;
}
