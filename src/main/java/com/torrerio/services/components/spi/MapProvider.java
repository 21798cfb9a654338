/*
 * Contract for a map service provider. It lists map names, returns current and default
 * MapParameter state, renders images, overviews and resources, measures, queries features, and
 * clears the cache within bounds. Most calls take a map name, while the image methods take a
 * MapParameter instead. support lets callers check a MapCapability for one map.
 */
package com.torrerio.services.components.spi;

import java.util.List;

import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapCapability;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.MeasureParameter;
import com.torrerio.services.components.commontypes.MeasureResult;
import com.torrerio.services.components.commontypes.Overview;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.QueryParameterSet;
import com.torrerio.services.components.commontypes.QueryResult;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.ResourceParameter;
import com.torrerio.services.components.commontypes.SpatialQueryMode;

/**
 * 地图服务提供者。
 */
public interface MapProvider {

    List<String> getNames();

    MapParameter getMapParameter(String mapName);

    MapParameter getDefaultMapParameter(String mapName);

    /**
     * Unlike getDefaultMapParameter, this takes no map name argument, only the MapParameter.
     */
    MapParameter setDefaultMapParameter(MapParameter mapParam);

    MapImage getMapImage(MapParameter mapParam, ImageOutputOption imageOutputOption);

    MapImage viewEntire(String layerName, MapParameter mapParam, ImageOutputOption option);

    Overview getOverview(MapParameter mapParam, ImageOutputOption option);

    String getResource(String mapName, ResourceParameter resourceParameter);

    /**
     * Distance and area measurement both take the map name, a point array and a MeasureParameter,
     * and return a MeasureResult.
     */
    MeasureResult measureDistance(String mapName, Point2D[] points, MeasureParameter measureParam);

    MeasureResult measureArea(String mapName, Point2D[] points, MeasureParameter measureParam);

    /**
     * The query methods share QueryParameterSet and differ by selector: SQL only, bounds, distance
     * from a geometry, a geometry with a SpatialQueryMode, or nearest within a tolerance.
     */
    QueryResult queryBySQL(String mapName, QueryParameterSet queryParamSet);

    QueryResult queryByBounds(String mapName, Rectangle2D bounds, QueryParameterSet queryParamSet);

    QueryResult queryByDistance(String mapName, Geometry geometry, double distance, QueryParameterSet queryParamSet);

    QueryResult queryByGeometry(String mapName, Geometry geometry, SpatialQueryMode spatialQueryMode,
            QueryParameterSet queryParamSet);

    QueryResult findNearest(String mapName, Geometry geometry, double tolerance, QueryParameterSet queryParamSet);

    void clearCache(String mapName, Rectangle2D bounds);

    boolean support(String mapName, MapCapability cap);
}
