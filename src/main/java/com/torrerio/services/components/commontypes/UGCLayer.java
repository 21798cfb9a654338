/*
 * Layer subtype with no state of its own; copy() goes through the copy constructor, so the copy
 * stays a UGCLayer.
 */
package com.torrerio.services.components.commontypes;

/**
 * 数据集图层：地图中显示一个数据集的图层。
 */
public class UGCLayer extends Layer {

    private static final long serialVersionUID = 1L;

    public UGCLayer() {
    }

    public UGCLayer(UGCLayer layer) {
        super(layer);
    }

    @Override
    public Layer copy() {
        return new UGCLayer(this);
    }
}
