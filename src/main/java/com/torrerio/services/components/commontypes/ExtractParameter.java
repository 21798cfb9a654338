/*
 * Isoline and isoregion extraction parameter holding only the interval. The copy constructor
 * copies that value, and a null argument throws NullPointerException.
 */
package com.torrerio.services.components.commontypes;

/**
 * 提取等值线、等值面的参数：等值间隔。
 */
public class ExtractParameter {
    public double interval;

    public ExtractParameter() {
    }

    public ExtractParameter(ExtractParameter parameter) {
        this.interval = parameter.interval;
    }
}
