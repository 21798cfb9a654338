/*
 * Closest-facility result as a named ArrayList subclass, so each path keeps its facility type
 * parameter.
 */
package com.torrerio.services.components.commontypes;

import java.util.ArrayList;

/**
 * 最近设施分析结果。
 */
public class ClosestFacilityPaths<T> extends ArrayList<ClosestFacilityPath<T>> {

    private static final long serialVersionUID = 1L;
}
