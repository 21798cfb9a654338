/*
 * Two smoothing methods, one of which costPathLine takes.
 */
package com.torrerio.services.components.commontypes;

/**
 * 线的光滑方式。
 */
public enum SmoothMethod {
    BSPLINE, POLISH
}
