/*
 * Vector dataset info that adds a charset and a file cache flag.
 */
package com.torrerio.services.components.commontypes;

/**
 * 矢量数据集信息。
 */
public class DatasetVectorInfo extends DatasetInfo {
    private static final long serialVersionUID = 1L;

    public String charset;
    public boolean isFileCache;
}
