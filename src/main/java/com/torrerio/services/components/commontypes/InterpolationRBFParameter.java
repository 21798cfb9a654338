/*
 * Adds the smoothing and tension coefficients for radial basis function interpolation.
 */
package com.torrerio.services.components.commontypes;

/**
 * 径向基函数插值参数。
 */
public class InterpolationRBFParameter extends InterpolationParameter {
    public double smooth;
    public double tension;
}
