package com.torrerio.services.components.commontypes;

/**
 * 海图查询参数集。
 */
public class ChartQueryParameterSet {
}
