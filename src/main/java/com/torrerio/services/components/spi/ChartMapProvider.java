/*
 * Map provider extension that exposes chart feature info specs and chart queries over named layers
 * of a map.
 */
package com.torrerio.services.components.spi;

import java.util.List;

import com.torrerio.services.components.commontypes.ChartFeatureInfoSpec;
import com.torrerio.services.components.commontypes.ChartQueryParameterSet;
import com.torrerio.services.components.commontypes.QueryResult;
import com.torrerio.services.components.commontypes.Rectangle2D;

/**
 * 支持海图（专题图）的地图服务提供者。
 */
public interface ChartMapProvider {

    List<ChartFeatureInfoSpec> getChartFeatureInfoSpecs();

    QueryResult queryChart(String mapName, String[] layerNames, ChartQueryParameterSet chartQueryParams);

    /**
     * Overload of queryChart that takes an extra Rectangle2D bounds argument.
     */
    QueryResult queryChart(String mapName, String[] layerNames, ChartQueryParameterSet chartQueryParams,
            Rectangle2D bounds);
}
