/*
 * Proximity analysis input taken from a point dataset in a datasource, optionally filtered by a
 * query. The copy constructor copies the base fields through super, then these three.
 */
package com.torrerio.services.components.commontypes;

/**
 * 以点数据集为输入的邻近分析参数。
 */
public class ProximityAnalystParameterForDatasetInput extends AbstractProximityAnalystParameter {
    public String inputDatasetName;
    public String inputDatasourceName;
    public QueryParameter filterQueryParameter;

    public ProximityAnalystParameterForDatasetInput() {
    }

    public ProximityAnalystParameterForDatasetInput(ProximityAnalystParameterForDatasetInput parameter) {
        super(parameter);
        this.inputDatasetName = parameter.inputDatasetName;
        this.inputDatasourceName = parameter.inputDatasourceName;
        // The filter query is shared with the source, not copied, so changes to it show in both.
        this.filterQueryParameter = parameter.filterQueryParameter;
    }
}
