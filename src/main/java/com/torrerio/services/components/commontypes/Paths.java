/*
 * An ArrayList of paths returned by best-path analysis.
 */
package com.torrerio.services.components.commontypes;

import java.util.ArrayList;

/**
 * 最佳路径分析结果。
 */
public class Paths extends ArrayList<Path> {

    private static final long serialVersionUID = 1L;
}
