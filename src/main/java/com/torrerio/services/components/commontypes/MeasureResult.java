/*
 * A measured distance or area together with the unit it is expressed in.
 */
package com.torrerio.services.components.commontypes;

/**
 * 量算结果。
 */
public class MeasureResult {

    public double distance;

    public double area;

    public Unit unit;
}
