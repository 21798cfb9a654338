/*
 * The features found in one dataset, with that dataset's name.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 一个数据集中查询到的要素。
 */
public class Recordset implements Serializable {

    private static final long serialVersionUID = 1L;

    public String datasetName;

    public Feature[] features;
}
