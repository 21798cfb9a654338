/*
 * Lists the interpolation methods for extracting contours; only IDW is defined.
 */
package com.torrerio.services.components.commontypes;

/**
 * 提取等值线、等值面时的插值方式。
 */
public enum InterpolateType {
    IDW
}
