/*
 * Result destination for an analysis: dataset as "name@datasource", return mode, and whether to
 * delete an existing dataset of the same name.
 */
package com.torrerio.services.components.commontypes;

/**
 * 分析结果的返回选项：结果数据集（"名称@数据源"）、返回模式、是否删除同名的已有数据集。
 */
public class DataReturnOption {
    public String dataset;
    public DataReturnMode dataReturnMode;
    public boolean deleteExistResultDataset;

    public DataReturnOption() {
    }

    /**
     * Copies all three fields. Since they are a String, an enum and a boolean, the copy shares
     * nothing mutable with the original. A null option throws NullPointerException.
     */
    public DataReturnOption(DataReturnOption option) {
        this.dataset = option.dataset;
        this.dataReturnMode = option.dataReturnMode;
        this.deleteExistResultDataset = option.deleteExistResultDataset;
    }
}
