/*
 * Pairs the request parameters with the raw bytes of the 3D data returned.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 三维数据请求结果。
 */
public class RealspaceDataResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public RealspaceDataParam dataParam;

    public byte[] dataContent;
}
