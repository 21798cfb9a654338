/*
 * Adds the distance-weighting power to the common interpolation parameters.
 */
package com.torrerio.services.components.commontypes;

/**
 * 反距离加权插值参数。
 */
public class InterpolationIDWParameter extends InterpolationParameter {
    public int power;
}
