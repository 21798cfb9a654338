/*
 * A serializable list of TSPPath results from a travelling salesman analysis.
 */
package com.torrerio.services.components.commontypes;

import java.util.ArrayList;

/**
 * 旅行商分析结果。
 */
public class TSPPaths extends ArrayList<TSPPath> {

    private static final long serialVersionUID = 1L;
}
