/*
 * Holds a single double field, result, which defaults to 0.0.
 */
package com.torrerio.services.rest.commontypes;

/**
 * 字段统计结果。
 */
public class StatisticResult {

    public double result;
}
