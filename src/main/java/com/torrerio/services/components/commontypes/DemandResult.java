/*
 * Location-allocation result entry pairing a demand node with the supply center that serves it.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 选址分区分析结果中的一个需求结点及为其服务的资源供给中心。
 */
public class DemandResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public int demandID;

    public int supplyCenterID;
}
