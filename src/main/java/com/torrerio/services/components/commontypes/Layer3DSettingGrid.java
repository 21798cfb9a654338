/*
 * Style for grid scene layers: adds the name of the colour table.
 */
package com.torrerio.services.components.commontypes;

/**
 * 栅格三维图层风格设置。
 */
public class Layer3DSettingGrid extends Layer3DSetting {

    private static final long serialVersionUID = 1L;

    public String colorTableName;
}
