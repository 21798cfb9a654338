/*
 * Shared fields of the proximity (Thiessen polygon) parameters: result dataset creation and
 * naming, whether the result region is returned, and an optional clip region.
 */
package com.torrerio.services.components.commontypes;

/**
 * 邻近分析（泰森多边形）参数的公共部分。
 */
public abstract class AbstractProximityAnalystParameter {
    public boolean createResultDataset;
    public boolean returnResultRegion;
    public String resultDatasetName;
    public String resultDatasourceName;
    public Geometry clipRegion;

    public AbstractProximityAnalystParameter() {
    }

    /**
     * Copies each field by assignment, so the copy and the original share the same clipRegion
     * Geometry object. A null parameter throws NullPointerException.
     */
    public AbstractProximityAnalystParameter(AbstractProximityAnalystParameter parameter) {
        this.createResultDataset = parameter.createResultDataset;
        this.returnResultRegion = parameter.returnResultRegion;
        this.resultDatasetName = parameter.resultDatasetName;
        this.resultDatasourceName = parameter.resultDatasourceName;
        this.clipRegion = parameter.clipRegion;
    }
}
