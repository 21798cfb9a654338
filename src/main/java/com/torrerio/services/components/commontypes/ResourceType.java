/*
 * Three constants: marker, line and fill symbol resources.
 */
package com.torrerio.services.components.commontypes;

/**
 * 符号资源类型。
 */
public enum ResourceType {
    SYMBOLMARKER,
    SYMBOLLINE,
    SYMBOLFILL
}
