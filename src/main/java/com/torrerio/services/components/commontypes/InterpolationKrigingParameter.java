/*
 * Adds the kriging variogram settings (angle, nugget, range, sill and mode) to the common
 * interpolation parameters.
 */
package com.torrerio.services.components.commontypes;

/**
 * 克吕金插值参数。
 */
public class InterpolationKrigingParameter extends InterpolationParameter {
    public double angle;
    public double nugget;
    public double range;
    public double sill;
    public String variogramMode;
}
