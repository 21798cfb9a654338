/*
 * Lists the tiles changed in one revision of 3D data, as a revision number and tile name strings.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;
import java.util.List;

/**
 * 三维数据某一版本的瓦片更新信息。
 */
public class RealspaceTilesRevisionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public long revision;

    public List<String> changedTiles;
}
