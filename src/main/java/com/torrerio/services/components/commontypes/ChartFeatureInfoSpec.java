/*
 * Chart feature description: a numeric code, an acronym and a local name.
 */
package com.torrerio.services.components.commontypes;

/**
 * 海图物标的属性描述规则。
 */
public class ChartFeatureInfoSpec {

    public int code;

    public String acronym;

    public String localName;
}
