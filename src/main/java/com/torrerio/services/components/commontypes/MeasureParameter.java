/*
 * Measurement options; the unit defaults to meters.
 */
package com.torrerio.services.components.commontypes;

/**
 * 量算参数。
 */
public class MeasureParameter {

    public Unit unit = Unit.METER;
}
