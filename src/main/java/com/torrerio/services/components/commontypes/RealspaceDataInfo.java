/*
 * Describes one piece of 3D data by its name, type string and path.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 三维数据信息。
 */
public class RealspaceDataInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;

    public String type;

    public String path;
}
