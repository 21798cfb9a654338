package com.torrerio.services.components.commontypes;

/**
 * 点密度插值参数。
 */
public class InterpolationDensityParameter extends InterpolationParameter {
}
