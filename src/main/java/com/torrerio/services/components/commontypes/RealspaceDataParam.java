/*
 * Requests one 3D data tile. dataFindType selects whether it is found by x/y index and level or by
 * relative path. Format, version and compression options are also given.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 三维数据（瓦片）请求参数：按行列号或按相对路径查找。
 */
public class RealspaceDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    public String dataName;

    public DataFindType dataFindType;

    public int xIndex;

    public int yIndex;

    /**
     * 层级，小于 0 时不传。
     */
    public int level = -1;

    public double scale;

    public String fileExtension;

    public String dataVersion;

    public String relativePath;

    public String relativePathType;

    public CompressType compressType;
}
