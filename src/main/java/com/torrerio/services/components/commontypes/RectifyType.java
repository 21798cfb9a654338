/*
 * Two constants: correction by view bounds, or by centre and scale.
 */
package com.torrerio.services.components.commontypes;

/**
 * 地图参数的校正方式：按视图范围，或按中心点与比例尺。
 */
public enum RectifyType {
    BYVIEWBOUNDS,
    BYCENTERANDMAPSCALE
}
