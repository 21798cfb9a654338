/*
 * A transit stop identified by a long ID, with its name and map position.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 公交站点信息。
 */
public class TransferStopInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public long stopID;

    public String name;

    public Point2D position;
}
