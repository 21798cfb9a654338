/*
 * Serializable holder for a scene layer's offline data information; it declares no fields.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 三维图层的离线数据信息。
 */
public class OfflineDataInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
