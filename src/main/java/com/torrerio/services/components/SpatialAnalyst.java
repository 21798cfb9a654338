/*
 * Declares the spatial analysis operations, from listing datasources and datasets through buffer,
 * overlay, proximity, contour extraction, interpolation, terrain analysis and route measures.
 * Seven overlay operations come in three forms each: erase, identity, intersect, union, update,
 * clip and xor. The first form takes two datasets, each narrowed by its own QueryParameter. The
 * second takes one dataset and an array of Geometry regions. Both return
 * DatasetSpatialAnalystResult. The third takes two Geometry values and returns
 * GeometrySpatialAnalystResult. Dataset-based calls name their data by a datasetSign string, while
 * the catalogue calls take the datasource name and dataset name separately. SpatialAnalystProvider
 * extends it without adding members.
 */
package com.torrerio.services.components;

import com.torrerio.services.components.commontypes.BufferAnalystParameter;
import com.torrerio.services.components.commontypes.BufferResultSetting;
import com.torrerio.services.components.commontypes.ComputeDistanceResult;
import com.torrerio.services.components.commontypes.ComputeMinDistanceParameterForDatasetInput;
import com.torrerio.services.components.commontypes.ComputeMinDistanceParameterForGeometriesInput;
import com.torrerio.services.components.commontypes.CostPathLineResult;
import com.torrerio.services.components.commontypes.CutFillResult;
import com.torrerio.services.components.commontypes.DataReturnOption;
import com.torrerio.services.components.commontypes.DatasetInfo;
import com.torrerio.services.components.commontypes.DatasetOverlayResultSetting;
import com.torrerio.services.components.commontypes.DatasetSpatialAnalystResult;
import com.torrerio.services.components.commontypes.DensityAnalystParameterInput;
import com.torrerio.services.components.commontypes.ExtractParameter;
import com.torrerio.services.components.commontypes.GenerateSpatialDataParameter;
import com.torrerio.services.components.commontypes.GeoRelationParameter;
import com.torrerio.services.components.commontypes.GeoRelationResult;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometrySpatialAnalystResult;
import com.torrerio.services.components.commontypes.GeometrySpatialAnalystResultSetting;
import com.torrerio.services.components.commontypes.GeometryWithPrjCoordSys;
import com.torrerio.services.components.commontypes.InterpolateType;
import com.torrerio.services.components.commontypes.InterpolationParameter;
import com.torrerio.services.components.commontypes.InterpolationResult;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.ProfileResult;
import com.torrerio.services.components.commontypes.ProximityAnalystParameterForDatasetInput;
import com.torrerio.services.components.commontypes.ProximityAnalystParameterForPointsInput;
import com.torrerio.services.components.commontypes.ProximityAnalystResult;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.Route;
import com.torrerio.services.components.commontypes.RouteCalculateMeasureResult;
import com.torrerio.services.components.commontypes.SlopeType;
import com.torrerio.services.components.commontypes.SmoothMethod;
import com.torrerio.services.components.commontypes.TerrainAnalystSetting;

import java.util.List;

/**
 * 空间分析组件：数据集目录、缓冲区、叠加、邻近、等值线/面、插值、线性参考、空间关系与地形分析。
 * 数据集以 "名称@数据源" 标识。
 */
public interface SpatialAnalyst {

    /**
     * Names of the datasources whose datasets the other methods can address.
     */
    List<String> getDatasourceNames();

    /**
     * Takes one of the names returned by getDatasourceNames.
     */
    List<String> getDatasetNames(String datasourceName);

    /**
     * Datasource and dataset are passed as two separate strings here, not as one datasetSign.
     */
    DatasetInfo getDatasetInfo(String datasourceName, String datasetName);

    /**
     * The boolean reports whether the dataset was removed, so a caller has to check it.
     */
    boolean deleteDataset(String datasourceName, String datasetName);

    /**
     * Buffers a single geometry that has no coordinate system of its own. The overload below takes
     * a geometry that carries one. A third form buffers records of a dataset.
     */
    GeometrySpatialAnalystResult buffer(Geometry sourceGeometry, BufferAnalystParameter bufferAnalystParameter,
            GeometrySpatialAnalystResultSetting resultSetting);

    /**
     * Like the bare-geometry form, but the geometry brings its projected coordinate system with
     * it.
     */
    GeometrySpatialAnalystResult buffer(GeometryWithPrjCoordSys sourceGeometry,
            BufferAnalystParameter bufferAnalystParameter, GeometrySpatialAnalystResultSetting resultSetting);

    /**
     * The only buffer form that writes a dataset. queryParameter picks which records of
     * datasetSign are buffered, and the result is set up by a BufferResultSetting instead of the
     * geometry result setting.
     */
    DatasetSpatialAnalystResult buffer(String datasetSign, QueryParameter queryParameter,
            BufferAnalystParameter bufferAnalystParameter, BufferResultSetting resultSetting);

    /**
     * Two-dataset overlay: queryParameter1 filters datasetSign1 and queryParameter2 filters
     * datasetSign2. The other overlay operations keep this parameter order.
     */
    DatasetSpatialAnalystResult erase(String datasetSign1, QueryParameter queryParameter1, String datasetSign2,
            QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting);

    /**
     * Overlays one filtered dataset with an array of regions instead of a second dataset; the
     * result is still a dataset.
     */
    DatasetSpatialAnalystResult erase(String datasetSign, QueryParameter queryParameter, Geometry[] overlayRegions,
            DatasetOverlayResultSetting resultSetting);

    /**
     * Geometry-to-geometry form. It returns geometry, not a dataset, and takes
     * GeometrySpatialAnalystResultSetting.
     */
    GeometrySpatialAnalystResult erase(Geometry sourceGeometry, Geometry overlayGeometry,
            GeometrySpatialAnalystResultSetting resultSetting);

    DatasetSpatialAnalystResult identity(String datasetSign1, QueryParameter queryParameter1, String datasetSign2,
            QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting);

    DatasetSpatialAnalystResult identity(String datasetSign, QueryParameter queryParameter,
            Geometry[] overlayRegions, DatasetOverlayResultSetting resultSetting);

    GeometrySpatialAnalystResult identity(Geometry sourceGeometry, Geometry overlayGeometry,
            GeometrySpatialAnalystResultSetting resultSetting);

    DatasetSpatialAnalystResult intersect(String datasetSign1, QueryParameter queryParameter1, String datasetSign2,
            QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting);

    DatasetSpatialAnalystResult intersect(String datasetSign, QueryParameter queryParameter,
            Geometry[] overlayRegions, DatasetOverlayResultSetting resultSetting);

    GeometrySpatialAnalystResult intersect(Geometry sourceGeometry, Geometry overlayGeometry,
            GeometrySpatialAnalystResultSetting resultSetting);

    DatasetSpatialAnalystResult union(String datasetSign1, QueryParameter queryParameter1, String datasetSign2,
            QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting);

    DatasetSpatialAnalystResult union(String datasetSign, QueryParameter queryParameter, Geometry[] overlayRegions,
            DatasetOverlayResultSetting resultSetting);

    GeometrySpatialAnalystResult union(Geometry sourceGeometry, Geometry overlayGeometry,
            GeometrySpatialAnalystResultSetting resultSetting);

    DatasetSpatialAnalystResult update(String datasetSign1, QueryParameter queryParameter1, String datasetSign2,
            QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting);

    DatasetSpatialAnalystResult update(String datasetSign, QueryParameter queryParameter, Geometry[] overlayRegions,
            DatasetOverlayResultSetting resultSetting);

    GeometrySpatialAnalystResult update(Geometry sourceGeometry, Geometry overlayGeometry,
            GeometrySpatialAnalystResultSetting resultSetting);

    DatasetSpatialAnalystResult clip(String datasetSign1, QueryParameter queryParameter1, String datasetSign2,
            QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting);

    DatasetSpatialAnalystResult clip(String datasetSign, QueryParameter queryParameter, Geometry[] overlayRegions,
            DatasetOverlayResultSetting resultSetting);

    /**
     * The second geometry is named clipRegion here, but the call has the same shape as the other
     * geometry overlays.
     */
    GeometrySpatialAnalystResult clip(Geometry sourceGeometry, Geometry clipRegion,
            GeometrySpatialAnalystResultSetting resultSetting);

    DatasetSpatialAnalystResult xor(String datasetSign1, QueryParameter queryParameter1, String datasetSign2,
            QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting);

    DatasetSpatialAnalystResult xor(String datasetSign, QueryParameter queryParameter, Geometry[] overlayRegions,
            DatasetOverlayResultSetting resultSetting);

    GeometrySpatialAnalystResult xor(Geometry sourceGeometry, Geometry overlayGeometry,
            GeometrySpatialAnalystResultSetting resultSetting);

    /**
     * Thiessen polygons built from points held in a dataset. The overload below takes the points
     * directly, and the input type chooses between the two.
     */
    ProximityAnalystResult createThiessenPolygon(ProximityAnalystParameterForDatasetInput input);

    ProximityAnalystResult createThiessenPolygon(ProximityAnalystParameterForPointsInput input);

    /**
     * Minimum distance for a dataset input. The next overload takes geometries, and both return
     * ComputeDistanceResult.
     */
    ComputeDistanceResult computeMinDistance(ComputeMinDistanceParameterForDatasetInput input);

    ComputeDistanceResult computeMinDistance(ComputeMinDistanceParameterForGeometriesInput input);

    /**
     * Isoregions from the records of a dataset, with the values read from the field named by
     * zField. This form takes no InterpolateType; the next overload adds one.
     */
    DatasetSpatialAnalystResult extractIsoregion(String datasetSign, QueryParameter queryParameter, String zField,
            double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption);

    DatasetSpatialAnalystResult extractIsoregion(String datasetSign, QueryParameter queryParameter, String zField,
            double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption,
            InterpolateType interpolateType);

    /**
     * Isolines with the same dataset, query and zField inputs as the isoregion form above, plus an
     * InterpolateType.
     */
    DatasetSpatialAnalystResult extractIsoline(String datasetSign, QueryParameter queryParameter, String zField,
            double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption,
            InterpolateType interpolateType);

    /**
     * Takes only a source datasetSign, with no query or value field.
     */
    DatasetSpatialAnalystResult extractIsoregion(String sourceDatasetSign, ExtractParameter extractParameter,
            DataReturnOption dataReturnOption);

    /**
     * Isoregions from points given in memory. The values come as a separate double array beside
     * the Point2D array.
     */
    DatasetSpatialAnalystResult extractIsoregion(Point2D[] points, double[] zValues, double resolution,
            ExtractParameter extractParameter, DataReturnOption dataReturnOption);

    /**
     * The in-memory form with an interpolation type added.
     */
    DatasetSpatialAnalystResult extractIsoregion(Point2D[] points, double[] zValues, double resolution,
            ExtractParameter extractParameter, DataReturnOption dataReturnOption, InterpolateType interpolateType);

    /**
     * Isoline counterpart of the dataset-and-zField isoregion form, without an interpolation type.
     */
    DatasetSpatialAnalystResult extractIsoline(String datasetSign, QueryParameter queryParameter, String zField,
            double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption);

    /**
     * Isoline counterpart of the source-dataset-only isoregion form.
     */
    DatasetSpatialAnalystResult extractIsoline(String sourceDatasetSign, ExtractParameter extractParameter,
            DataReturnOption dataReturnOption);

    /**
     * Isolines from in-memory points and values.
     */
    DatasetSpatialAnalystResult extractIsoline(Point2D[] points, double[] zValues, double resolution,
            ExtractParameter extractParameter, DataReturnOption dataReturnOption);

    /**
     * In-memory isolines with an interpolation type.
     */
    DatasetSpatialAnalystResult extractIsoline(Point2D[] points, double[] zValues, double resolution,
            ExtractParameter extractParameter, DataReturnOption dataReturnOption, InterpolateType interpolateType);

    /**
     * Every interpolation setting travels in one parameter object.
     */
    InterpolationResult interpolate(InterpolationParameter interpolationParameter);

    /**
     * The result dataset is shaped by DataReturnOption.
     */
    DatasetSpatialAnalystResult generateSpatialData(GenerateSpatialDataParameter parameter, DataReturnOption options);

    /**
     * Each element has a wildcard type argument, so callers must know what it holds before they
     * use its contents.
     */
    GeoRelationResult<?>[] geoRelation(GeoRelationParameter geoRelationParameter);

    /**
     * Aspect from the dataset named dtmName, configured by a TerrainAnalystSetting.
     */
    DatasetSpatialAnalystResult calculateAspect(String dtmName, TerrainAnalystSetting terrainAnalystParameter,
            DataReturnOption dataReturnOption);

    /**
     * The only method here that returns a list of dataset results. curvatureType and sides are
     * passed as plain strings.
     */
    List<DatasetSpatialAnalystResult> calculateCurvature(String dtmName, double zFactor, String curvatureType,
            String sides, DataReturnOption dataReturnOption);

    /**
     * Takes a TerrainAnalystSetting and also a separate zFactor and SlopeType unit.
     */
    DatasetSpatialAnalystResult calculateSlope(String dtmName, TerrainAnalystSetting terrainAnalystParameter,
            SlopeType slopeType, double zFactor, DataReturnOption dataReturnOption);

    /**
     * Returns the area as a bare double, computed over datasetSign within region.
     */
    double computeSurfaceArea(String datasetSign, Geometry region);

    /**
     * Returns the distance as a bare double, along geometry over datasetSign.
     */
    double computeSurfaceDistance(String datasetSign, Geometry geometry);

    /**
     * The profile follows a route geometry, sampled every sampleInterval.
     */
    ProfileResult calculateProfile(String datasetSign, Geometry dataRoute, double sampleInterval);

    /**
     * The profile line is read from the dataset named profileLineName instead of being passed as a
     * geometry.
     */
    ProfileResult calculateProfile(String dtmName, String profileLineName, double sampleInterval);

    /**
     * Takes a start point, an end point, model dataset names and a surface grid.
     * returnParameterizedModel chooses what comes back.
     */
    DatasetSpatialAnalystResult calculatePlumbProfile(Point2D startPoint, Point2D endPoint, String[] modelDatasets,
            String surfaceGrid, boolean returnParameterizedModel);

    /**
     * Path between two points over a cost surface, smoothed by smoothMethod over the given number
     * of iterations. tolerance and angle are passed through.
     */
    CostPathLineResult costPathLine(String costSurfaceName, Point2D startPoint, Point2D endPoint,
            SmoothMethod smoothMethod, int iterations, DataReturnOption dataReturnOption, double tolerance,
            double angle);

    /**
     * First of four cutFill overloads. The three that return CutFillResult write resultDataset and
     * take a flag for deleting an existing one.
     */
    CutFillResult cutFill(String planeName, String surfaceName, String resultDataset,
            boolean deleteExistResultDataset, boolean ignorNodata);

    /**
     * Compares the surface planeName with a flat level zValue over region.
     */
    CutFillResult cutFill(String planeName, Geometry region, double zValue, String resultDataset,
            boolean deleteExistDataset, boolean ignorNodata);

    /**
     * baseRegionState is passed together with baseRegion and zValue.
     */
    CutFillResult cutFill(String surfaceName, Geometry baseRegion, double zValue, boolean baseRegionState,
            String resultDataset, boolean deleteExistDataset, boolean ignorNodata);

    /**
     * Returns a geometry result for the surface, zValue and startPoints.
     */
    GeometrySpatialAnalystResult flood(String surfaceName, double zValue, Geometry startPoints);

    /**
     * Valley lines and ridge lines take the same parameters.
     */
    DatasetSpatialAnalystResult extractValleyLine(String dtmName, Geometry baseRegion, String tinDataset,
            String resultDataset, boolean deleteExistResultDataset);

    DatasetSpatialAnalystResult extractRidgeLine(String dtmName, Geometry baseRegion, String tinDataset,
            String resultDataset, boolean deleteExistResultDataset);

    /**
     * The only cutFill that returns a bare double and writes no result dataset.
     */
    double cutFill(String planeName, double zValue, boolean baseRegionState, Geometry baseRegion);

    /**
     * Locates by a Route object passed in. The next overload instead names a route dataset and a
     * routeId.
     */
    GeometrySpatialAnalystResult locatePoint(Route route, double measure, double offset, boolean isIgnoreGap);

    GeometrySpatialAnalystResult locatePoint(String routeDatasourceName, String routeDatasetName, String routeId,
            double measure, double offset, boolean isIgnoreGap);

    /**
     * Line between two measures on a Route. The next overload locates by route dataset and
     * routeId.
     */
    GeometrySpatialAnalystResult locateLine(Route route, double startMeasure, double endMeasure);

    GeometrySpatialAnalystResult locateLine(String routeDatasourceName, String routeDatasetName, String routeId,
            double startMeasure, double endMeasure);

    /**
     * Offered only for a Route object; the measure comes back in RouteCalculateMeasureResult.
     */
    RouteCalculateMeasureResult calculateMeasureAtPoint(Route route, Point2D position, double tolerance,
            boolean isIgnoreGap);

    /**
     * Evaluates the operation expression within boundsRegion and writes resultDatasetName into
     * datasourceName.
     */
    DatasetSpatialAnalystResult executeMathAnalystExpression(String operation, Geometry boundsRegion, boolean center,
            boolean boundary, String datasourceName, String resultDatasetName, boolean deleteExistResultDataset);

    /**
     * The source is a dataset name and the target a datasource name plus a grid name.
     */
    DatasetSpatialAnalystResult kernelDensity(DensityAnalystParameterInput densityParameter, String sourceDatasetName,
            String fieldName, String targetDatasourceName, String resultGridName, boolean deleteExistResultDataset);
}
