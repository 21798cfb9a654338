/*
 * Serializable settings passed to TrafficTransferAnalystProvider.findTransferSolutions: how many
 * solutions to return, the transfer tactic and preference, and the walking weight.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 交通换乘分析参数。
 */
public class TrafficTransferAnalystParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    public int solutionCount;

    public TransferTactic transferTactic;

    public TransferPreference transferPreference;

    /**
     * 步行与公交的消耗权重比。
     */
    public double walkingRatio;
}
