/*
 * Serializable settings shared by network analyses: the named weight information to use and the
 * field that holds turn weights.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 交通网络分析的通用参数。
 */
public class TransportationAnalystParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 权值字段信息的名称。
     */
    public String weightName;

    /**
     * 转向权值字段的名称。
     */
    public String turnWeightField;
}
