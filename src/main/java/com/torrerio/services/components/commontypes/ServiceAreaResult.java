/*
 * One centre's service area: the region geometry and the IDs of nodes inside it.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 一个服务中心的服务区。
 */
public class ServiceAreaResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public Geometry serviceRegion;

    /**
     * 服务区内的结点 ID。
     */
    public int[] nodeIDs;
}
