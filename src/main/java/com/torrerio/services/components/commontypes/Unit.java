/*
 * Four length units; DataImplTest sets DEGREE as a datasource coordinate unit.
 */
package com.torrerio.services.components.commontypes;

/**
 * 长度单位。
 */
public enum Unit {
    METER,
    KILOMETER,
    DEGREE,
    INCH
}
