/*
 * Adds an exponent setting for universal kriging to the shared kriging settings.
 */
package com.torrerio.services.components.commontypes;

/**
 * 泛克吕金插值参数。
 */
public class InterpolationUniversalKrigingParameter extends InterpolationKrigingParameter {
    public int exponent;
}
