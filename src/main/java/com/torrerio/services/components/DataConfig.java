/*
 * Immutable holder of the data component's single setting, an editable flag fixed at construction.
 */
package com.torrerio.services.components;

/**
 * 数据组件的配置。
 */
public class DataConfig {

    private final boolean editable;

    public DataConfig(boolean editable) {
        this.editable = editable;
    }

    /**
     * 是否允许编辑数据。
     */
    public boolean isEditable() {
        return editable;
    }
}
