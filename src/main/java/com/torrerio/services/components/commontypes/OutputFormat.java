/*
 * Formats a map image can be produced in, plus binary and default choices.
 */
package com.torrerio.services.components.commontypes;

/**
 * 地图图片的输出格式。
 */
public enum OutputFormat {
    PNG,
    JPG,
    BINARY,
    DEFAULT
}
