/*
 * Serializable dataset description: name, type, datasource name, description and projection.
 * Example fills in only name and type before createDataset.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 数据集信息。
 */
public class DatasetInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public DatasetType type;
    public String dataSourceName;
    public String description;
    public PrjCoordSys prjCoordSys;
}
