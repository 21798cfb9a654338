/*
 * Adds the known mean that simple kriging uses to the shared kriging settings.
 */
package com.torrerio.services.components.commontypes;

/**
 * 简单克吕金插值参数。
 */
public class InterpolationSimpleKrigingParameter extends InterpolationKrigingParameter {
    public double mean;
}
