/*
 * A scene layer drawn from a dataset in a datasource, with optional style settings.
 */
package com.torrerio.services.components.commontypes;

/**
 * 数据集三维图层。
 */
public class Layer3DDataset extends Layer3D {

    private static final long serialVersionUID = 1L;

    public String datasourceName;

    public String datasetName;

    public Layer3DSetting layer3DSetting;
}
