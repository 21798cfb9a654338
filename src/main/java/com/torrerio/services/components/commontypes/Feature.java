/*
 * Serializable feature: an ID, a geometry, and parallel string arrays in which fieldValues[i] is
 * the value of fieldNames[i], as Example's city helper builds them.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 要素：几何对象及其属性字段名与字段值（一一对应）。
 */
public class Feature implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ID;
    public String[] fieldNames;
    public String[] fieldValues;
    public Geometry geometry;
}
