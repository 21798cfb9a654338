/*
 * Each row of solutionItems is one complete solution, made of the rides in order. defaultGuide is
 * the guidance for the default solution.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 交通换乘分析的换乘方案集合及默认方案的换乘导引。
 */
public class TransferSolutions implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 每个换乘方案依次乘坐的线路。
     */
    public TransferLine[][] solutionItems;

    public TransferGuide defaultGuide;
}
