/*
 * An ArrayList holding one MTSPPath per distribution center.
 */
package com.torrerio.services.components.commontypes;

import java.util.ArrayList;

/**
 * 多旅行商分析结果。
 */
public class MTSPPaths<T> extends ArrayList<MTSPPath<T>> {

    private static final long serialVersionUID = 1L;
}
