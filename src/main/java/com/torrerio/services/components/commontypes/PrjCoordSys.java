/*
 * A projected coordinate system identified by a name and an EPSG code. The copy constructor
 * duplicates both values, giving an independent copy.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 投影坐标系，以 EPSG 编码标识。
 */
public class PrjCoordSys implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public int epsgCode;

    public PrjCoordSys() {
    }

    public PrjCoordSys(PrjCoordSys prjCoordSys) {
        this.name = prjCoordSys.name;
        this.epsgCode = prjCoordSys.epsgCode;
    }
}
