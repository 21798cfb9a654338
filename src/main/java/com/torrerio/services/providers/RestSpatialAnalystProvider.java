/*
 * Forwards every spatial-analysis call to a remote REST service and maps the JSON replies back to
 * the shared result types. Each public operation checks its arguments and builds a URL from the
 * trimmed service root plus a datasets or geometry path. It then fills a JSONObject body and, in
 * most cases, hands it to postJsonRequest, which also records any new result dataset. A lazily
 * filled catalog (dataset infos, datasource names and a datasource-to-dataset-names map) is built
 * by getDataSourceInfos and extended as analyses create datasets. The service root must be set
 * through the setting constructor or setProviderContext before any request is made.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.commontypes.AbstractComputeMinDistanceParameter;
import com.torrerio.services.components.commontypes.AbstractProximityAnalystParameter;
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
import com.torrerio.services.components.commontypes.DatasetType;
import com.torrerio.services.components.commontypes.DensityAnalystParameterInput;
import com.torrerio.services.components.commontypes.ExtractParameter;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.components.commontypes.GenerateSpatialDataParameter;
import com.torrerio.services.components.commontypes.GeoRelationParameter;
import com.torrerio.services.components.commontypes.GeoRelationResult;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometrySpatialAnalystResult;
import com.torrerio.services.components.commontypes.GeometrySpatialAnalystResultSetting;
import com.torrerio.services.components.commontypes.GeometryWithPrjCoordSys;
import com.torrerio.services.components.commontypes.InterpolateType;
import com.torrerio.services.components.commontypes.InterpolationDensityParameter;
import com.torrerio.services.components.commontypes.InterpolationIDWParameter;
import com.torrerio.services.components.commontypes.InterpolationKrigingParameter;
import com.torrerio.services.components.commontypes.InterpolationParameter;
import com.torrerio.services.components.commontypes.InterpolationRBFParameter;
import com.torrerio.services.components.commontypes.InterpolationResult;
import com.torrerio.services.components.commontypes.InterpolationSimpleKrigingParameter;
import com.torrerio.services.components.commontypes.InterpolationUniversalKrigingParameter;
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
import com.torrerio.services.components.spi.ProviderContext;
import com.torrerio.services.components.spi.ProviderContextAware;
import com.torrerio.services.components.spi.RestProviderSetting;
import com.torrerio.services.components.spi.ServiceRuntimeException;
import com.torrerio.services.components.spi.SpatialAnalystProvider;
import com.torrerio.services.rest.commontypes.InterpolationAlgorithmType;
import com.torrerio.services.rest.commontypes.LocateType;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Request;
import org.restlet.data.Method;
import org.restlet.ext.json.JsonRepresentation;
import org.slf4j.cal10n.LocLogger;

public class RestSpatialAnalystProvider extends RestProviderBase implements ProviderContextAware, SpatialAnalystProvider {

    /**
     * Path segment for analyses on a stored dataset; the service root is put in front of it and
     * the dataset name after it, as in root + "/spatialanalyst/datasets/" + "roads@ds" +
     * "/buffer.json".
     */
    private static final String datasetsPath = "/spatialanalyst/datasets/";
    /**
     * Path segment for analyses whose input geometry travels in the request body rather than being
     * named in the URL.
     */
    private static final String geometryPath = "/spatialanalyst/geometry/";
    /**
     * Joined after a query key such as returnContent, so most URLs end in "?returnContent=true".
     */
    private static final String trueQuerySuffix = "=true";
    private static final String queryStart = "?";
    /**
     * Joins a dataset name and its datasource name as "name@datasource"; reply strings in this
     * format are split on the same character to rebuild the two parts.
     */
    private static final String datasetSeparator = "@";
    /**
     * Resource key for the message of the ServiceRuntimeException thrown whenever building or
     * reading JSON fails with a JSONException.
     */
    private static final String jsonExceptionKey = "RSP_DECODERENTITY_JSONEXCEPTION";
    /**
     * Resource key for IllegalArgumentException messages; each call passes the name of the missing
     * argument as the message parameter.
     */
    private static final String nullParamKey = "RSP_CHECK_PARAM_NULL";
    private static final String dataReturnOptionKey = "dataReturnOption";
    private static final String filterQueryParameterKey = "filterQueryParameter";
    private static final String pointsKey = "points";
    private static final String resolutionKey = "resolution";
    private static final String typeKey = "type";
    private static final String resultDatasetNameKey = "resultDatasetName";
    private static final String deleteExistResultDatasetKey = "deleteExistResultDataset";
    private static final String cutFillNotSupportedKey = "RestSpatialAnalystProvider.cutFill.notSupported";
    private static final String sourceRouteKey = "sourceRoute";
    /**
     * Loads localized messages from the RSPResource bundle; the logger and every exception message
     * in this class draw their text from it.
     */
    private static ResourceManager resourceManager = new ResourceManager(
            "com.torrerio.services.providers.RSPResource");
    private static LocLogger logger = LogUtil.getLocLogger(RestSpatialAnalystProvider.class,
            resourceManager);
    /**
     * Distinct datasource names seen in the catalog, in first-seen order; getDataSourceInfos adds
     * to it and never clears it.
     */
    private List<String> datasourceNames = new ArrayList<String>();
    /**
     * Tabular dataset names, keyed by datasource, read from the linear-referencing endpoint of the
     * first LINEM dataset; they are merged into datasetNameMap.
     */
    private Map<String, List<String>> tabularDatasetMap = new HashMap<String, List<String>>();
    /**
     * Cached DatasetInfo objects; getDataSourceInfos replaces them on each successful load and
     * getDatasetInfo appends single lookups fetched on a cache miss.
     */
    private List<DatasetInfo> datasetInfos = new ArrayList<DatasetInfo>();
    /**
     * Service root with any trailing slashes removed; it stays null until applySetting receives a
     * usable URL, and every request URL begins with it.
     */
    private String serviceRootUrl;
    /**
     * Datasource name to dataset names, kept free of duplicates by addUniqueEntry; it is filled
     * from the catalog and from the "name@datasource" strings of new analysis results.
     */
    private Map<String, List<String>> datasetNameMap = new HashMap<String, List<String>>();
    /**
     * The active setting; the base class reads it back through getRestProviderSetting.
     */
    private RestSpatialAnalystProviderSetting providerSetting;
    /**
     * Turns parameter objects into JSON values for request bodies and for the region and line
     * query parameters.
     */
    private JsonConverter jsonConverter = new JsonConverter();

    /**
     * Leaves serviceRootUrl null, so setProviderContext must run before any request is built.
     */
    public RestSpatialAnalystProvider() {
    }

    /**
     * Applies the given setting at once; see applySetting for how the root URL is normalized.
     */
    public RestSpatialAnalystProvider(RestSpatialAnalystProviderSetting providerSetting) {
        applySetting(providerSetting);
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.torrerio.services.components.spi.SpatialAnalystProvider#dispose()
     */
    @Override
    public void dispose() {

    }


    /**
     * Hands the base class the setting stored by applySetting, or null if no setting has been
     * applied yet.
     */
    @Override
    protected RestProviderSetting getRestProviderSetting() {
        return providerSetting;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrerio.services.components.spi.ProviderContextAware#setProviderContext
     * (com.torrerio.services.components.spi.ProviderContext)
     */
    @Override
    public void setProviderContext(ProviderContext providerContext) {
        // The context's config object is cast directly, so a config of another type fails here
        // with ClassCastException before anything is applied.
        RestSpatialAnalystProviderSetting providerSetting =
                (RestSpatialAnalystProviderSetting) providerContext.getConfig(Object.class);
        applySetting(providerSetting);
    }

    /**
     * 获取数据源名称
     * 
     * @return 数据源名称列表
     */
    @Override
    public List<String> getDatasourceNames() {
        // Loads lazily: the catalog is fetched only while no names are known, so with an empty
        // service every call repeats the request. The live cached list is returned, so a caller
        // that changes it changes the cache.
        if (this.datasourceNames.isEmpty()) {
            getDataSourceInfos();
        }
        return this.datasourceNames;
    }

    /**
     * 获取指定数据源下的数据集名称
     * 
     * @param datasourceName 数据源名称
     * @return 数据集名称列表
     */
    @Override
    public List<String> getDatasetNames(String datasourceName) {
        // A datasource that is unknown, or known only through later results, triggers one full
        // catalog reload before the lookup.
        if (datasetNameMap.get(datasourceName) == null) {
            getDataSourceInfos();
        }
        List<String> names = this.datasetNameMap.get(datasourceName);
        // Returns a copy, so callers cannot alter the cache; an unknown datasource yields an empty
        // list instead of null.
        return null == names ? new ArrayList<String>() : new ArrayList<String>(names);
    }

    /**
     * 获取数据集信息
     * 
     * @param datasourceName 数据源名称
     * @param datasetName 数据集名称
     * @return 数据集信息
     */
    @Override
    public DatasetInfo getDatasetInfo(String datasourceName, String datasetName) {
        // Reloads the whole catalog if either cache is empty, then looks for a match that agrees
        // on both the dataset and the datasource name.
        if (datasetInfos.isEmpty() || datasetNameMap.isEmpty()) {
            getDataSourceInfos();
        }
        for (DatasetInfo datasetInfo : datasetInfos) {
            if (datasetInfo.name.equals(datasetName) && datasetInfo.dataSourceName.equals(datasourceName)) {
                return datasetInfo;
            }
        }
        DatasetInfo datasetInfo = null;
        String urlString =
                new StringBuilder().append(serviceRootUrl).append(RestSpatialAnalystProvider.datasetsPath).append(datasetName)
                        .append(RestSpatialAnalystProvider.datasetSeparator).append(datasourceName).append(".json")
                        .toString();
        Request request = new Request(Method.GET, urlString);
        try {
            // The reply is an object whose "datasetInfo" member holds the description as JSON
            // text; it is decoded and appended to the cache, so a repeat lookup is served locally.
            JSONObject result = new JSONObject(executeRequestForText(request, CacheModel.WHENDISCONNECTED));
            datasetInfo = this.jsonDecoder.toObject(result.getString("datasetInfo"), DatasetInfo.class);
            this.datasetInfos.add(datasetInfo);
        } catch (RestRequestException ex) {
            // Request failures go to the base handler; if it returns without throwing, null is
            // returned because datasetInfo was never set.
            handleExeption(ex);
        } catch (JSONException ex) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), ex);
        }
        return datasetInfo;
    }

    /**
     * 删除指定数据集
     * 
     * @param datasourceName 数据集所在的数据源名称
     * @param datasetName 要删除的数据集的名称
     * @return boolean
     */
    @Override
    public boolean deleteDataset(String datasourceName, String datasetName) {
        // The REST backend offers no deletion here; the call always throws with a localized
        // message.
        throw new UnsupportedOperationException(resourceManager.getMessage("RestSpatialAnalystProvider.deleteDataset.notSupported"));
    }

    /**
     * 几何对象缓冲区分析
     * 
     * @param sourceGeometry 给定的要素
     * @param bufferSetting 要素缓冲区设置参数
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public GeometrySpatialAnalystResult buffer(Geometry sourceGeometry, BufferAnalystParameter bufferSetting,
            GeometrySpatialAnalystResultSetting resultSetting) {
        // Wraps the bare geometry with a null coordinate system and delegates to the
        // GeometryWithPrjCoordSys overload.
        return buffer(new GeometryWithPrjCoordSys(sourceGeometry, null), bufferSetting, resultSetting);
    }

    /**
     * 几何对象缓冲区分析
     * 
     * @param sourceGeometry 给定的要素
     * @param bufferSetting 要素缓冲区设置参数
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public GeometrySpatialAnalystResult buffer(GeometryWithPrjCoordSys sourceGeometry,
            BufferAnalystParameter bufferSetting, GeometrySpatialAnalystResultSetting resultSetting) {
        // Only the geometry is checked for null; the buffer setting is serialized as given.
        if (sourceGeometry == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RestSpatialAnalystProvider.nullParamKey,
                    "geometry"));
        }
        // Builds root + "/spatialanalyst/geometry/buffer.json?returnContent=true";
        // returnContent=true asks the service to send the result in the reply body.
        String urlString =
                new StringBuilder().append(RestSpatialAnalystProvider.this.serviceRootUrl)
                        .append(RestSpatialAnalystProvider.geometryPath).append("buffer")
                        .append(".json").append(RestSpatialAnalystProvider.queryStart)
                        .append("returnContent")
                        .append(RestSpatialAnalystProvider.trueQuerySuffix).toString();
        // The body carries the buffer parameters under "analystParameter" and the geometry under
        // "sourceGeometry"; postJsonRequest decodes the reply into a GeometrySpatialAnalystResult.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("analystParameter",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(bufferSetting));
            jsonObject.put("sourceGeometry",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(sourceGeometry));
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }

        return postJsonRequest(jsonObject, urlString, GeometrySpatialAnalystResult.class);
    }

    /**
     * 数据集要素缓冲区分析
     * 
     * @param datasetName 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param bufferSetting 缓冲区参数设置
     * @param resultSetting 结果的选项设置
     * @return 分析的结果
     */
    @Override
    public DatasetSpatialAnalystResult buffer(String datasetName, QueryParameter sourceFilter,
            BufferAnalystParameter bufferSetting, BufferResultSetting resultSetting) {
        // Rejects a null or empty dataset name before building a URL such as root +
        // "/spatialanalyst/datasets/roads@ds/buffer.json?returnContent=true".
        checkDatasetName(datasetName);

        String urlString =
                new StringBuilder().append(RestSpatialAnalystProvider.this.serviceRootUrl)
                        .append(RestSpatialAnalystProvider.datasetsPath).append(datasetName)
                        .append("/buffer").append(".json")
                        .append(RestSpatialAnalystProvider.queryStart)
                        .append("returnContent")
                        .append(RestSpatialAnalystProvider.trueQuerySuffix).toString();
        JSONObject jsonObject = new JSONObject();
        try {
            // resultSetting must be non-null, since its fields are read directly and a null value
            // raises NullPointerException here.
            jsonObject.put("isAttributeRetained", resultSetting.isAttributeRetained);
            jsonObject.put("isUnion", resultSetting.isUnion);
            jsonObject.put(RestSpatialAnalystProvider.dataReturnOptionKey,
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(resultSetting.dataReturnOption));
            jsonObject.put("bufferAnalystParameter",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(bufferSetting));
            jsonObject.put(RestSpatialAnalystProvider.filterQueryParameterKey,
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(sourceFilter));
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }

        // postJsonRequest records the result dataset named in the reply, so later getDatasetNames
        // calls list it without a reload.
        return postJsonRequest(jsonObject, urlString, DatasetSpatialAnalystResult.class);
    }

    /**
     * 数据集求差分析
     * 
     * @param datasetName 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param operateDatasetName 给定数据集名称
     * @param operateFilter 过滤叠加分析源数据集要素条件参数
     * @param settings 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult erase(String datasetName, QueryParameter sourceFilter, String operateDatasetName,
            QueryParameter operateFilter, DatasetOverlayResultSetting settings) {
        // Each overlay operation is a thin wrapper; the OverlayAnalystType constant alone selects
        // the operation, and the shared helper sends it as the "operation" field.
        return this.overlayDatasets(datasetName, sourceFilter, operateDatasetName, operateFilter, settings,
                OverlayAnalystType.ERASE);
    }

    /**
     * 数据集与几何对象求差分析
     * 
     * @param datasetName 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param geometries 给定的要素
     * @param settings 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult erase(String datasetName, QueryParameter sourceFilter, Geometry[] geometries,
            DatasetOverlayResultSetting settings) {
        // The dataset-with-geometries form posts the geometries as "operateRegions" in place of a
        // second dataset name.
        return this.overlayDatasetWithGeometries(datasetName, sourceFilter, geometries, settings, OverlayAnalystType.ERASE);
    }

    /**
     * 几何对象要素求差分析
     * 
     * @param geometry 给定的几何对象的要素
     * @param operateGeometry 用于叠加分析的几何对象要素
     * @param settings 结果的选项设置
     * @return 分析结果
     */
    @Override
    public GeometrySpatialAnalystResult erase(Geometry geometry, Geometry operateGeometry,
            GeometrySpatialAnalystResultSetting settings) {
        // Geometry-on-geometry overlays go to the geometry path, and their reply is decoded as a
        // GeometrySpatialAnalystResult.
        return this.overlayGeometries(geometry, operateGeometry, OverlayAnalystType.ERASE);
    }

    /**
     * 数据集要素求同一分析
     * 
     * @param datasetName 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param operateDatasetName 给定数据集名称
     * @param operateFilter 过滤叠加分析源数据集要素条件参数
     * @param settings 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult identity(String datasetName, QueryParameter sourceFilter,
            String operateDatasetName, QueryParameter operateFilter, DatasetOverlayResultSetting settings) {
        return this.overlayDatasets(datasetName, sourceFilter, operateDatasetName, operateFilter, settings,
                OverlayAnalystType.IDENTITY);
    }

    /**
     * 数据集与几何对象求同一分析
     * 
     * @param datasetName 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param geometriesA 给定的要素
     * @param settings 结果的选项设置
     * @return 几何对象分析结果
     */
    @Override
    public DatasetSpatialAnalystResult identity(String datasetName, QueryParameter sourceFilter, Geometry[] geometriesA,
            DatasetOverlayResultSetting settings) {
        return this.overlayDatasetWithGeometries(datasetName, sourceFilter, geometriesA, settings,
                OverlayAnalystType.IDENTITY);
    }

    /**
     * 几何对象要素求同一分析
     * 
     * @param geometryA 给定的几何对象的要素
     * @param geometryB 用于叠加分析的几何对象要素
     * @param settings 结果的选项设置
     * @return 几何对象分析结果
     */
    @Override
    public GeometrySpatialAnalystResult identity(Geometry geometryA, Geometry geometryB,
            GeometrySpatialAnalystResultSetting settings) {
        return this.overlayGeometries(geometryA, geometryB, OverlayAnalystType.IDENTITY);
    }

    /**
     * 数据集要素求交分析
     * 
     * @param datasetName 给定数据集名称
     * @param sourceFilter 过滤分析源数据集信息参数
     * @param operateDatasetName 给定数据集名称
     * @param operateFilter 过滤叠加分析源数据集要素条件参数
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult intersect(String datasetName, QueryParameter sourceFilter,
            String operateDatasetName, QueryParameter operateFilter, DatasetOverlayResultSetting resultSetting) {
        return this.overlayDatasets(datasetName, sourceFilter, operateDatasetName, operateFilter, resultSetting,
                OverlayAnalystType.INTERSECT);
    }

    /**
     * 数据集与几何几何对象求交分析
     * 
     * @param datasetName 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param geometries 用于叠加分析的几何对象要素
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult intersect(String datasetName, QueryParameter sourceFilter, Geometry[] geometries,
            DatasetOverlayResultSetting resultSetting) {
        return this.overlayDatasetWithGeometries(datasetName, sourceFilter, geometries, resultSetting,
                OverlayAnalystType.INTERSECT);
    }

    /**
     * 几何对象要素求交分析
     * 
     * @param geometry 给定的几何对象的要素
     * @param operateGeometry 用于叠加分析的几何对象要素 ,也可以是复合几何对象，复合几何对象的子对象列表不能为空。
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public GeometrySpatialAnalystResult intersect(Geometry geometry, Geometry operateGeometry,
            GeometrySpatialAnalystResultSetting resultSetting) {
        return this.overlayGeometries(geometry, operateGeometry, OverlayAnalystType.INTERSECT);
    }

    /**
     * 数据集要素求并分析
     * 
     * @param datasetName 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param operateDatasetName 给定数据集名称
     * @param operateFilter 过滤叠加分析源数据集要素条件参数
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult union(String datasetName, QueryParameter sourceFilter, String operateDatasetName,
            QueryParameter operateFilter, DatasetOverlayResultSetting resultSetting) {
        return this.overlayDatasets(datasetName, sourceFilter, operateDatasetName, operateFilter, resultSetting,
                OverlayAnalystType.UNION);
    }

    /**
     * 数据集与几何对象求并分析
     * 
     * @param datasetName 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param geometriesB 用于叠加分析的几何对象要素
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult union(String datasetName, QueryParameter sourceFilter, Geometry[] geometriesB,
            DatasetOverlayResultSetting resultSetting) {
        return this.overlayDatasetWithGeometries(datasetName, sourceFilter, geometriesB, resultSetting,
                OverlayAnalystType.UNION);
    }

    /**
     * 几何对象要素求并分析
     * 
     * @param geometryA 给定的几何对象的要素
     * @param geometryB 用于叠加分析的几何对象要素
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public GeometrySpatialAnalystResult union(Geometry geometryA, Geometry geometryB,
            GeometrySpatialAnalystResultSetting resultSetting) {
        return this.overlayGeometries(geometryA, geometryB, OverlayAnalystType.UNION);
    }

    /**
     * 数据集要素更新分析
     * 
     * @param datasetNameA 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param datasetNameB 给定数据集名称
     * @param operateFilter 过滤叠加分析源数据集要素条件参数
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult update(String datasetNameA, QueryParameter sourceFilter, String datasetNameB,
            QueryParameter operateFilter, DatasetOverlayResultSetting resultSetting) {
        return this.overlayDatasets(datasetNameA, sourceFilter, datasetNameB, operateFilter, resultSetting,
                OverlayAnalystType.UPDATE);
    }

    /**
     * 数据集与几何对象更新分析
     * 
     * @param datasetNameA 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param geometriesB 用于叠加分析的几何对象要素
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult update(String datasetNameA, QueryParameter sourceFilter, Geometry[] geometriesB,
            DatasetOverlayResultSetting resultSetting) {
        return this.overlayDatasetWithGeometries(datasetNameA, sourceFilter, geometriesB, resultSetting,
                OverlayAnalystType.UPDATE);
    }

    /**
     * 几何对象要素更新分析
     * 
     * @param geometryA 给定的几何对象的要素
     * @param geometryB 用于叠加分析的几何对象要素
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public GeometrySpatialAnalystResult update(Geometry geometryA, Geometry geometryB,
            GeometrySpatialAnalystResultSetting resultSetting) {
        return this.overlayGeometries(geometryA, geometryB, OverlayAnalystType.UPDATE);
    }

    /**
     * 数据集要素裁剪分析
     * 
     * @param datasetNameA 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param datasetNameB 给定数据集名称
     * @param operateFilter 过滤叠加分析源数据集要素条件参数
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult clip(String datasetNameA, QueryParameter sourceFilter, String datasetNameB,
            QueryParameter operateFilter, DatasetOverlayResultSetting resultSetting) {
        return this.overlayDatasets(datasetNameA, sourceFilter, datasetNameB, operateFilter, resultSetting,
                OverlayAnalystType.CLIP);
    }

    /**
     * 数据集与几何对象裁剪分析
     * 
     * @param datasetName 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param geometriesB 用于叠加分析的几何对象要素
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult clip(String datasetName, QueryParameter sourceFilter, Geometry[] geometriesB,
            DatasetOverlayResultSetting resultSetting) {
        return this.overlayDatasetWithGeometries(datasetName, sourceFilter, geometriesB, resultSetting,
                OverlayAnalystType.CLIP);
    }

    /**
     * 几何对象要素裁剪分析
     * 
     * @param geometryA 给定的几何对象的要素
     * @param geometryB 用于叠加分析的几何对象要素
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public GeometrySpatialAnalystResult clip(Geometry geometryA, Geometry geometryB,
            GeometrySpatialAnalystResultSetting resultSetting) {
        return this.overlayGeometries(geometryA, geometryB, OverlayAnalystType.CLIP);
    }

    /**
     * 数据集要素异或分析
     * 
     * @param datasetNameA 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param datasetNameB 给定数据集名称
     * @param operateFilter 过滤叠加分析源数据集要素条件参数
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult xor(String datasetNameA, QueryParameter sourceFilter, String datasetNameB,
            QueryParameter operateFilter, DatasetOverlayResultSetting resultSetting) {
        return this.overlayDatasets(datasetNameA, sourceFilter, datasetNameB, operateFilter, resultSetting,
                OverlayAnalystType.XOR);
    }

    /**
     * 数据集与几何对象异或分析
     * 
     * @param datasetName 给定数据集名称
     * @param sourceFilter 过滤源数据集要素条件参数
     * @param geometriesB 用于叠加分析的几何对象要素
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public DatasetSpatialAnalystResult xor(String datasetName, QueryParameter sourceFilter, Geometry[] geometriesB,
            DatasetOverlayResultSetting resultSetting) {
        return this.overlayDatasetWithGeometries(datasetName, sourceFilter, geometriesB, resultSetting,
                OverlayAnalystType.XOR);
    }

    /**
     * 几何对象要素异或分析
     * 
     * @param geometryA 给定的几何对象的要素
     * @param geometryB 用于叠加分析的几何对象要素
     * @param resultSetting 结果的选项设置
     * @return 分析结果
     */
    @Override
    public GeometrySpatialAnalystResult xor(Geometry geometryA, Geometry geometryB,
            GeometrySpatialAnalystResultSetting resultSetting) {
        return this.overlayGeometries(geometryA, geometryB, OverlayAnalystType.XOR);
    }


    /**
     * 根据给定的点要素或者点数据集创建 Voronoi 多边形（泰森多边形）。
     * 创建 Voronoi 多边形（泰森多边形）前，需要对原始数据集中的点对象进行裁剪，该裁剪区域默认为原始数据集的最大地理坐标矩形范围。
     */
    @Override
    public ProximityAnalystResult createThiessenPolygon(ProximityAnalystParameterForDatasetInput sourceParameter) {
        // Checks only the input dataset name; the datasource name and the other fields are passed
        // on as given.
        if (sourceParameter.inputDatasetName == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RestSpatialAnalystProvider.nullParamKey,
                    "inputDatasetName"));
        }
        // The shared helper chooses the dataset URL and body layout from the parameter's runtime
        // type.
        return queryThiessenPolygon(sourceParameter);
    }


    /**
     * 根据给定的点要素或者点数据集创建 Voronoi 多边形（泰森多边形）。
     * 创建 Voronoi 多边形（泰森多边形）前，需要对原始数据集中的点对象进行裁剪，该裁剪区域默认为原始数据集的最大地理坐标矩形范围。
     */
    @Override
    public ProximityAnalystResult createThiessenPolygon(ProximityAnalystParameterForPointsInput sourceParameter) {
        // For point input only the points array is checked; a null clip region is simply left out
        // of the body.
        if (sourceParameter.points == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RestSpatialAnalystProvider.nullParamKey,
                    "points"));
        }
        return queryThiessenPolygon(sourceParameter);
    }

    /**
     * 计算数据集间最小距离(单位:米)
     * 
     * @param computeMinDistanceParameter 最小距离分析参数
     * @return 计算点要素数据集中每个点要素与参考对象最小距离
     */
    @Override
    public ComputeDistanceResult computeMinDistance(ComputeMinDistanceParameterForDatasetInput computeMinDistanceParameter) {
        // Both the dataset and the datasource name are required, because together they form the
        // "name@datasource" segment of the URL.
        if (computeMinDistanceParameter == null || computeMinDistanceParameter.inputDatasetName == null
                || computeMinDistanceParameter.inputDatasourceName == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RestSpatialAnalystProvider.nullParamKey,
                    "computeMinDistanceParameter"));
        }
        // Produces root + "/spatialanalyst/datasets/pts@ds/mindistance.json?returnContent=true"
        // for a dataset "pts" in datasource "ds".
        String urlString =
                new StringBuilder().append(RestSpatialAnalystProvider.this.serviceRootUrl)
                        .append(RestSpatialAnalystProvider.datasetsPath)
                        .append(computeMinDistanceParameter.inputDatasetName)
                        .append(RestSpatialAnalystProvider.datasetSeparator)
                        .append(computeMinDistanceParameter.inputDatasourceName).append("/mindistance")
                        .append(".json").append(RestSpatialAnalystProvider.queryStart)
                        .append("returnContent")
                        .append(RestSpatialAnalystProvider.trueQuerySuffix).toString();

        return queryMinDistance(computeMinDistanceParameter, urlString);
    }


    /**
     * 计算数据集间最小距离(单位:米)
     * 
     * @param computeMinDistanceParameter 最小距离分析参数
     * @return 计算几何对象数据集中的每个几何对象与参考对象(或者参考对象数据集中的要素)的最小距离。
     */
    @Override
    public ComputeDistanceResult computeMinDistance(ComputeMinDistanceParameterForGeometriesInput computeMinDistanceParameter) {
        // Geometry input needs only the geometries; the reference dataset fields are read later,
        // in queryMinDistance.
        if (computeMinDistanceParameter == null || computeMinDistanceParameter.inputGeometries == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RestSpatialAnalystProvider.nullParamKey,
                    "computeMinDistanceParameter"));
        }
        // Geometry input goes to root +
        // "/spatialanalyst/geometry/mindistance.json?returnContent=true" and is carried in the
        // body.
        String urlString =
                new StringBuilder().append(RestSpatialAnalystProvider.this.serviceRootUrl)
                        .append(RestSpatialAnalystProvider.geometryPath).append("mindistance")
                        .append(".json").append(RestSpatialAnalystProvider.queryStart)
                        .append("returnContent")
                        .append(RestSpatialAnalystProvider.trueQuerySuffix).toString();
        return queryMinDistance(computeMinDistanceParameter, urlString);
    }

    /**
     * 创建等值线
     * 
     * @param datasetName 给定数据集名称
     * @param filterQueryParameter 过滤数据集要素条件参数
     * @param zValueFieldName 指定字段名称
     * @param resolution 等值线值间隔
     * @param extractParameters 提取等值线参数
     * @param dataReturnOption 返回结果的信息,结果数据集名称使用 NewResultDataset 指定
     * @return 分析返回结果
     */
    @Override
    public DatasetSpatialAnalystResult extractIsoline(String datasetName, QueryParameter filterQueryParameter, String zValueFieldName,
            double resolution, ExtractParameter extractParameters, DataReturnOption dataReturnOption) {

        // A null interpolation type reaches extractDataset, which then leaves
        // "terrainInterpolateType" out of the body.
        return extractDataset(datasetName, extractParameters, filterQueryParameter, zValueFieldName,
                dataReturnOption, resolution, null, RestSpatialAnalystProvider.ExtractType.ISOLINE);
    }

    /**
     * 创建等值线
     * 
     * @param datasetName 给定数据集名称
     * @param filterQueryParameter 过滤数据集要素条件参数
     * @param zValueFieldName 指定字段名称
     * @param resolution 等值线值间隔
     * @param extractParameters 提取等值线参数
     * @param dataReturnOption 返回结果的信息,结果数据集名称使用 NewResultDataset 指定
     * @param interpolationAlgorithmType 插值类型
     * @return 分析返回结果
     */
    @Override
    public DatasetSpatialAnalystResult extractIsoline(String datasetName, QueryParameter filterQueryParameter, String zValueFieldName,
            double resolution, ExtractParameter extractParameters, DataReturnOption dataReturnOption, InterpolateType interpolationAlgorithmType) {
        return extractDataset(datasetName, extractParameters, filterQueryParameter, zValueFieldName,
                dataReturnOption, resolution, interpolationAlgorithmType, RestSpatialAnalystProvider.ExtractType.ISOLINE);

    }

    /**
     * 创建等值线
     * 
     * @param datasetName 给定数据集名称
     * @param extractParameters 提取等值线参数
     * @param dataReturnOption 返回结果的信息,结果数据集名称使用 NewResultDataset 指定
     * @return 分析返回结果
     */
    @Override
    public DatasetSpatialAnalystResult extractIsoline(String datasetName, ExtractParameter extractParameters, DataReturnOption dataReturnOption) {
        // This short form sends an empty field name and a resolution of -1, with no filter and no
        // interpolation type.
        return extractDataset(datasetName, extractParameters, null, "", dataReturnOption, -1, null,
                RestSpatialAnalystProvider.ExtractType.ISOLINE);
    }

    /**
     * 创建等值线
     * 
     * @param points 要从中内插等值线的离散点三维坐标集合
     * @param zValues 离散点集合的Z值或Z值数组，即 zValuesArray
     * @param resolution 等值线起始生成值
     * @param extractParameters 提取等值线参数
     * @param dataReturnOption 返回结果的信息
     * @return 分析返回结果
     */
    @Override
    public DatasetSpatialAnalystResult extractIsoline(Point2D[] points, double[] zValues, double resolution,
            ExtractParameter extractParameters, DataReturnOption dataReturnOption) {
        // Delegates with a null interpolation type, so the point-based request omits that field.
        return extractIsoline(points, zValues, resolution, extractParameters, dataReturnOption, null);

    }

    /**
     * 创建等值线
     * 
     * @param points 要从中内插等值线的离散点三维坐标集合
     * @param zValues 离散点集合的Z值或Z值数组。
     * @param resolution 等值线起始生成值
     * @param extractParameters 提取等值线参数
     * @param dataReturnOption 返回结果的信息
     * @param terrainInterpolateType 插值类型
     * @return 分析返回结果
     */
    @Override
    public DatasetSpatialAnalystResult extractIsoline(Point2D[] points, double[] zValues, double resolution, ExtractParameter extractParameters,
            DataReturnOption dataReturnOption, InterpolateType terrainInterpolateType) {
        // Point-based extraction posts the points and z values in the body to the geometry isoline
        // endpoint.
        return extractFromPoints(points, zValues, resolution, extractParameters, dataReturnOption,
                terrainInterpolateType, RestSpatialAnalystProvider.ExtractType.ISOLINE);
    }

    /**
     * 创建等值区域
     * 
     * @param sourceDatasetName 给定数据集名称
     * @param filterQueryParameter 过滤数据集要素条件参数
     * @param zValueFieldName 指定字段名称
     * @param resolution 等值区域值间隔
     * @param extractParameters 提取等值区域参数
     * @param dataReturnOption 返回结果的信息,结果数据集名称使用 NewResultDataset 指定
     * @param terrainInterpolateType 插值类型
     * @return 分析返回结果
     */
    @Override
    public DatasetSpatialAnalystResult extractIsoregion(String sourceDatasetName, QueryParameter filterQueryParameter, String zValueFieldName,
            double resolution, ExtractParameter extractParameters, DataReturnOption dataReturnOption, InterpolateType terrainInterpolateType) {
        return extractDataset(sourceDatasetName, extractParameters, filterQueryParameter, zValueFieldName,
                dataReturnOption, resolution, terrainInterpolateType, RestSpatialAnalystProvider.ExtractType.ISOREGION);

    }

    /**
     * 创建等值区域
     * 
     * @param sourceDatasetName 给定数据集名称
     * @param filterQueryParameter 过滤数据集要素条件参数
     * @param zValueFieldName 指定字段名称
     * @param resolution 等值区域值间隔
     * @param extractParameters 提取等值区域参数
     * @param dataReturnOption 返回结果的信息.结果数据集名称使用 NewResultDataset 指定
     * @return 分析返回结果
     */
    @Override
    public DatasetSpatialAnalystResult extractIsoregion(String sourceDatasetName, QueryParameter filterQueryParameter, String zValueFieldName,
            double resolution, ExtractParameter extractParameters, DataReturnOption dataReturnOption) {
        return extractDataset(sourceDatasetName, extractParameters, filterQueryParameter, zValueFieldName,
                dataReturnOption, resolution, null, RestSpatialAnalystProvider.ExtractType.ISOREGION);
    }

    /**
     * 创建等值区域
     * 
     * @param sourceDatasetName 给定数据集名称
     * @param extractParameters 提取等值区域参数
     * @param dataReturnOption 返回结果的信息,注意:如果 dataset 设置为 null，则结果默认生成在 REST 内部固定数据集下
     * @return 分析返回结果
     */
    @Override
    public DatasetSpatialAnalystResult extractIsoregion(String sourceDatasetName, ExtractParameter extractParameters, DataReturnOption dataReturnOption) {
        // Like the short isoline form, this sends an empty field name and a resolution of -1 to
        // the isoregion endpoint.
        return extractDataset(sourceDatasetName, extractParameters, null, "", dataReturnOption, -1, null,
                RestSpatialAnalystProvider.ExtractType.ISOREGION);
    }

    /**
     * 创建等值区域
     * 
     * @param points 要从中内插等值面的离散点三维坐标集合
     * @param zValuesArray 离散点集合的Z值或Z值数组
     * @param resolution 等值面起始生成值
     * @param extractParameters 提取等值区域参数
     * @param dataReturnOption 返回结果的信息
     * @return 分析返回结果
     */
    @Override
    public DatasetSpatialAnalystResult extractIsoregion(Point2D[] points, double[] zValuesArray, double resolution, ExtractParameter extractParameters,
            DataReturnOption dataReturnOption) {
        // Delegates with a null interpolation type to the six-argument point overload.
        return extractIsoregion(points, zValuesArray, resolution, extractParameters, dataReturnOption, null);
    }

    /**
     * 创建等值区域
     * 
     * @param points 要从中内插等值面的离散点三维坐标集合
     * @param zValuesArray 离散点集合的Z值或Z值
     * @param resolution 等值面起始生成值
     * @param extractParameters 提取等值区域参数
     * @param dataReturnOption 返回结果的信息
     * @return 分析返回结果
     */
    @Override
    public DatasetSpatialAnalystResult extractIsoregion(Point2D[] points, double[] zValuesArray, double resolution, ExtractParameter extractParameters,
            DataReturnOption dataReturnOption, InterpolateType terrainInterpolateType) {
        // Shares extractFromPoints with isolines; only the ExtractType changes the final path
        // segment to "isoregion".
        return extractFromPoints(points, zValuesArray, resolution, extractParameters, dataReturnOption,
                terrainInterpolateType, RestSpatialAnalystProvider.ExtractType.ISOREGION);
    }

    /**
     * 插值分析
     * 
     * @param interpolationAnalystParameter 插值分析参数
     * @return 分析结果
     */
    @Override
    public InterpolationResult interpolate(InterpolationParameter interpolationAnalystParameter) {
        // The URL starts empty and is built in two steps: a base chosen by the input source, then
        // a suffix chosen by the parameter's runtime class.
        String urlString = "";
        JSONObject jsonObject = new JSONObject();
        InterpolationResult interpolationResult = null;
        try {
            // Dataset input wins when both a dataset and points are set; the points are then not
            // sent.
            if (interpolationAnalystParameter.inputDatasetName != null
                    && interpolationAnalystParameter.inputDatasourceName != null) {
                urlString =
                        RestSpatialAnalystProvider.this.serviceRootUrl
                                + RestSpatialAnalystProvider.datasetsPath
                                + interpolationAnalystParameter.inputDatasetName
                                + RestSpatialAnalystProvider.datasetSeparator
                                + interpolationAnalystParameter.inputDatasourceName + "/interpolation";
            } else if (interpolationAnalystParameter.inputPoints != null) {
                // Point input uses the geometry path and carries the points in the body.
                urlString = RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.geometryPath +
                        "interpolation";
                jsonObject.put("inputPoints", RestSpatialAnalystProvider.this.jsonConverter
                        .toFormatedObject(interpolationAnalystParameter.inputPoints));
            }

            // The fields common to every algorithm are written before the subtype branches add
            // their own.
            jsonObject.put("searchRadius", interpolationAnalystParameter.searchRadius);
            jsonObject.put("pixelFormat", interpolationAnalystParameter.pixelFormat);
            jsonObject.put("zValueScale", interpolationAnalystParameter.zValueScale);
            jsonObject.put("zValueFieldName", interpolationAnalystParameter.zValueFieldName);
            jsonObject.put(RestSpatialAnalystProvider.resolutionKey, interpolationAnalystParameter.resolution);
            jsonObject.put(RestSpatialAnalystProvider.filterQueryParameterKey, RestSpatialAnalystProvider.this.jsonConverter
                    .toFormatedObject(interpolationAnalystParameter.filterQueryParameter));
            jsonObject.put("outputDatasetName", interpolationAnalystParameter.outputDatasetName);
            jsonObject.put("outputDatasourceName", interpolationAnalystParameter.outputDatasourceName);
            // Optional bounds and clip parameters are added only when set, so the service sees
            // them as absent rather than as null members.
            if (interpolationAnalystParameter.bounds != null) {
                jsonObject.put("bounds",
                        RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(interpolationAnalystParameter.bounds));
            }
            if (interpolationAnalystParameter.clipParam != null) {
                jsonObject.put("clipParam", RestSpatialAnalystProvider.this.jsonConverter
                        .toFormatedObject(interpolationAnalystParameter.clipParam));
            }
            // The instanceof order matters: each subclass matches exactly one branch, and a
            // parameter of none of these four types gets no suffix and no extra fields.
            if (interpolationAnalystParameter instanceof InterpolationDensityParameter) {
                urlString += "/density" + ".json" + queryStart
                        + "returnContent" + "=true";
            } else if (interpolationAnalystParameter instanceof InterpolationIDWParameter) {
                // IDW appends "/idw.json?returnContent=true" and sends its power plus the shared
                // search mode and expected count.
                urlString += "/idw" + ".json" + queryStart
                        + "returnContent" + "=true";
                jsonObject.put("power",
                        ((InterpolationIDWParameter) interpolationAnalystParameter).power);
                jsonObject.put("searchMode",
                        interpolationAnalystParameter.searchMode);
                jsonObject.put("expectedCount", interpolationAnalystParameter.expectedCount);

            } else if (interpolationAnalystParameter instanceof InterpolationKrigingParameter) {
                // All kriging variants share the "/kriging" endpoint, and the "type" field tells
                // them apart.
                urlString += "/kriging" + ".json" + queryStart
                        + "returnContent" + "=true";
                InterpolationKrigingParameter dto = (InterpolationKrigingParameter) interpolationAnalystParameter;
                jsonObject.put("angle", dto.angle);
                jsonObject.put("nugget", dto.nugget);
                jsonObject.put("range", dto.range);
                jsonObject.put("sill", dto.sill);
                jsonObject.put("variogramMode", dto.variogramMode);
                jsonObject.put("searchMode", dto.searchMode);
                jsonObject.put("expectedCount", dto.expectedCount);
                // The simple and universal kriging subtypes are tested before the plain kriging
                // case because they are also kriging parameters.
                if (dto instanceof InterpolationSimpleKrigingParameter) {
                    jsonObject.put(RestSpatialAnalystProvider.typeKey,
                            InterpolationAlgorithmType.SimpleKriging);
                    jsonObject.put("mean",
                            ((InterpolationSimpleKrigingParameter) dto).mean);
                } else {
                    if (dto instanceof InterpolationUniversalKrigingParameter) {
                        jsonObject.put(RestSpatialAnalystProvider.typeKey,
                                InterpolationAlgorithmType.UniversalKriging);
                        jsonObject.put("exponent",
                                ((InterpolationUniversalKrigingParameter) dto).exponent);
                    } else {
                        // Plain kriging sends the KRIGING type and the two point-count limits,
                        // which the other two variants do not send.
                        jsonObject.put(RestSpatialAnalystProvider.typeKey,
                                InterpolationAlgorithmType.KRIGING);
                        jsonObject.put("maxPointCountForInterpolation",
                                dto.maxPointCountForInterpolation);
                        jsonObject.put("maxPointCountInNode",
                                dto.maxPointCountInNode);
                    }
                }
            } else if (interpolationAnalystParameter instanceof InterpolationRBFParameter) {
                // RBF sends smoothing and tension along with its search and point-count limits.
                urlString += "/rbf" + ".json" + queryStart
                        + "returnContent" + "=true";
                InterpolationRBFParameter rbf = (InterpolationRBFParameter) interpolationAnalystParameter;
                jsonObject.put("smooth", rbf.smooth);
                jsonObject.put("tension", rbf.tension);
                jsonObject.put("searchMode", rbf.searchMode);
                jsonObject.put("maxPointCountForInterpolation",
                        rbf.maxPointCountForInterpolation);
                jsonObject.put("maxPointCountInNode",
                        rbf.maxPointCountInNode);
                jsonObject.put("expectedCount", rbf.expectedCount);
            }

            // The request is posted directly, not through postJsonRequest, because the reply has a
            // different shape from the shared result types.
            Request request = new Request(Method.POST, urlString);
            request.setEntity(new JsonRepresentation(jsonObject));
            JSONObject result = new JSONObject(executeRequestForText(request, true));

            // The reply's "dataset" is "name@datasource", so "out@ds" splits into ["out", "ds"]; a
            // value with no "@" makes index 1 throw ArrayIndexOutOfBoundsException.
            String[] datasetNames = result.getString("dataset").split("@");
            interpolationResult = new InterpolationResult();
            // "succeed" is read as text, so only a case-insensitive "true" yields true.
            interpolationResult.succeed = Boolean.valueOf(result.getString("succeed"));
            // The literal text "null" in "message" is turned into a Java null.
            interpolationResult.msg =
                    result.getString("message").equals("null") ? null : result
                            .getString("message");
            // Arguments are swapped into getDatasetInfo's (datasource, dataset) order; the lookup
            // may issue a further request if the new dataset is not cached.
            interpolationResult.resultDatasetInfo = getDatasetInfo(datasetNames[1], datasetNames[0]);
            // Records the new dataset so getDatasetNames lists it without a catalog reload.
            addUniqueEntry(this.datasetNameMap, datasetNames[1], datasetNames[0]);
        } catch (RestRequestException re) {
            // If the base handler returns without throwing, the method returns null.
            handleExeption(re);
        } catch (JSONException ex) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), ex);
        }
        return interpolationResult;
    }

    /**
     * 在路由数据集上生成空间数据
     * 
     * @param generateSpatialDataParameter 空间数据参数
     * @param dataReturnOption 返回结果的信息,结果数据集名称使用 NewResultDataset 指定
     * @return 分析返回结果
     */
    @Override
    public DatasetSpatialAnalystResult generateSpatialData(GenerateSpatialDataParameter generateSpatialDataParameter,
            DataReturnOption dataReturnOption) {
        // Only the route dataset is checked; the event table and field names go into the body as
        // given.
        if (generateSpatialDataParameter.routeDataset == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RestSpatialAnalystProvider.nullParamKey,
                    "routeDataset"));
        }
        // The route dataset is placed in the path before the
        // "/linearreferencing/generatespatialdata.json" endpoint.
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath
                        + generateSpatialDataParameter.routeDataset + "/linearreferencing/generatespatialdata"
                        + ".json" + RestSpatialAnalystProvider.queryStart
                        + "returnContent"
                        + RestSpatialAnalystProvider.trueQuerySuffix;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routeIDField",
                    generateSpatialDataParameter.routeIDField);
            jsonObject.put("eventTable",
                    generateSpatialDataParameter.eventTable);
            jsonObject.put("eventRouteIDField",
                    generateSpatialDataParameter.eventRouteIDField);
            jsonObject.put("measureField",
                    generateSpatialDataParameter.measureField);
            jsonObject.put("measureStartField",
                    generateSpatialDataParameter.measureStartField);
            jsonObject.put("measureEndField",
                    generateSpatialDataParameter.measureEndField);
            jsonObject.put("measureOffsetField",
                    generateSpatialDataParameter.measureOffsetField);
            jsonObject.put("errorInfoField",
                    generateSpatialDataParameter.errorInfoField);
            // The result options are nested under "dataReturnOption"; postJsonRequest then records
            // the dataset named in the reply.
            jsonObject.put(RestSpatialAnalystProvider.dataReturnOptionKey,
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(dataReturnOption));
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }
        return postJsonRequest(jsonObject, urlString, DatasetSpatialAnalystResult.class);
    }

    /**
     * 对定点数据集和面数据集做空间关系查询
     * 
     * @param geoRelationParameter 空间关系查询条件
     * @return 返回查询结果集
     */
    @SuppressWarnings("unchecked")
    @Override
    public GeoRelationResult<?>[] geoRelation(GeoRelationParameter geoRelationParameter) {
        // sourceFilter itself must be non-null, since its name field is read directly; its name
        // also becomes the dataset path segment.
        if (geoRelationParameter.sourceFilter.name == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RestSpatialAnalystProvider.nullParamKey,
                    "sourceFilter"));
        }
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath
                        + geoRelationParameter.sourceFilter.name + "/georelation" + ".json"
                        + RestSpatialAnalystProvider.queryStart
                        + "returnContent"
                        + RestSpatialAnalystProvider.trueQuerySuffix;
        // Posted directly because the reply is a JSON array, not an object postJsonRequest could
        // decode.
        Request request = new Request(Method.POST, urlString);
        JSONObject jsonObject = new JSONObject();
        GeoRelationResult[] results = null;
        try {
            jsonObject.put("isBorderInside", geoRelationParameter.isBorderInside);
            jsonObject.put("startRecord", geoRelationParameter.startRecord);
            jsonObject.put("expectCount", geoRelationParameter.expectCount);
            jsonObject.put("spatialRelationType", geoRelationParameter.spatialRelationType);
            jsonObject.put("returnFeature", geoRelationParameter.returnFeature);
            jsonObject.put("returnGeoRelatedOnly", geoRelationParameter.returnGeoRelatedOnly);
            jsonObject.put("sourceFilter",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(geoRelationParameter.sourceFilter));
            jsonObject.put("referenceFilter", RestSpatialAnalystProvider.this.jsonConverter
                    .toFormatedObject(geoRelationParameter.referenceFilter));
            request.setEntity(new JsonRepresentation(jsonObject));
            JSONArray result = new JSONArray(executeRequestForText(request, true));
            // One slot per reply element; the element type follows returnFeature, which is why the
            // raw array needs the unchecked suppression.
            results = new GeoRelationResult[result.length()];
            // With returnFeature each "source" and "result" is decoded as Feature objects;
            // otherwise they are integer identifiers.
            if (geoRelationParameter.returnFeature) {
                for (int i = 0; i < result.length(); i++) {
                    JSONObject object = result.getJSONObject(i);
                    GeoRelationResult<Feature> georesult = new GeoRelationResult<Feature>();
                    georesult.source = RestSpatialAnalystProvider.this.jsonDecoder.toObject(
                            object.getString("source"), Feature.class);
                    // "count" is read as text and parsed with Integer.valueOf, so a non-numeric
                    // value throws NumberFormatException.
                    georesult.count = Integer.valueOf(object.getString("count"));
                    Feature[] arrays =
                            (Feature[]) RestSpatialAnalystProvider.this.jsonDecoder.toArray(object.getString("result"),
                                    Feature.class);
                    georesult.result = arrays;
                    results[i] = georesult;
                }
            } else {
                for (int i = 0; i < result.length(); i++) {
                    JSONObject object = result.getJSONObject(i);
                    GeoRelationResult<Integer> georesult = new GeoRelationResult<Integer>();
                    // Without features, "source" is a plain integer identifier, parsed the same
                    // way as count.
                    georesult.source = Integer.valueOf(object.getString("source"));
                    georesult.count = Integer.valueOf(object.getString("count"));
                    Integer[] arrays =
                            (Integer[]) RestSpatialAnalystProvider.this.jsonDecoder.toArray(object.getString("result"),
                                    Integer.class);
                    georesult.result = arrays;
                    results[i] = georesult;
                }
            }
        } catch (RestRequestException re) {
            // If the handler returns, the array is returned as far as it was filled, or null if
            // the request itself failed.
            handleExeption(re);
        } catch (JSONException ex) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), ex);
        }
        return results;

    }

    /**
     * 地形属性之计算坡向。
     * 
     * @param datasourceName 分析的栅格数据集所在数据源JOSN字符串
     * @param setting 计算地形属性设置信息，各项参数可参考 {@link TerrainAnalystSetting} 类参数说明
     * @param dataReturnOption 设置结果的选项参数，
     * @return 分析返回结果信息。表示坡向的栅格数据集名称，坡向取值范围为 0-360。正北方向为0°，顺时针旋转。
     */
    @Override
    public DatasetSpatialAnalystResult calculateAspect(String datasourceName, TerrainAnalystSetting setting,
            DataReturnOption dataReturnOption) {
        // The parameter is checked as a dataset name and placed in the URL path as the dataset to
        // analyse.
        checkDatasetName(datasourceName);
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath
                        + datasourceName
                        + "/terraincalculation" + "/aspect"
                        + ".json" + RestSpatialAnalystProvider.queryStart
                        + "returnContent"
                        + RestSpatialAnalystProvider.trueQuerySuffix;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("terrainAnalystSetting",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(setting));
            // dataReturnOption must be non-null; its dataset becomes "resultDatasetName" and its
            // flag controls overwriting an existing dataset.
            jsonObject.put(RestSpatialAnalystProvider.resultDatasetNameKey, dataReturnOption.dataset);
            jsonObject.put(RestSpatialAnalystProvider.deleteExistResultDatasetKey,
                    dataReturnOption.deleteExistResultDataset);
        } catch (JSONException ex) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), ex);
        }

        return postJsonRequest(jsonObject, urlString, DatasetSpatialAnalystResult.class);
    }

    /**
     * 地形属性之计算曲率
     * 
     * @param datasourceName 分析的栅格数据集所在数据源JOSN字符串。
     * @param zFactor Z缩放系数。
     * @param profileCurvatureName 中间结果栅格数据集的名称指定剖面曲率输出栅格数据集名，即NewResultDataset。
     * @param planCurvatureName 中间结果栅格数据集的名称指定剖面曲率输出栅格数据集名。
     * @param dataReturnOption 设置结果的选项参数。其中，dataset指定平均曲率输出栅格数据集名称
     * @return 返回数组，0表示dataProfile剖面曲率名，1表示dataPlan平面曲率名，2表示data平均曲率名
     */
    @Override
    public List<DatasetSpatialAnalystResult> calculateCurvature(String datasourceName, double zFactor, String profileCurvatureName,
            String planCurvatureName, DataReturnOption dataReturnOption) {
        // Builds the curvature URL on the same terraincalculation path as aspect and slope.
        checkDatasetName(datasourceName);
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath
                        + datasourceName
                        + "/terraincalculation" + "/curvature"
                        + ".json" + RestSpatialAnalystProvider.queryStart
                        + "returnContent"
                        + RestSpatialAnalystProvider.trueQuerySuffix;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("zFactor", zFactor);
            jsonObject.put("profileCurvatureName",
                    profileCurvatureName);
            jsonObject.put("planCurvatureName", planCurvatureName);
            // The output dataset named in dataReturnOption is sent as the average-curvature name,
            // next to the two explicitly named outputs.
            jsonObject.put("averageCurvatureName",
                    dataReturnOption.dataset);
            jsonObject.put(RestSpatialAnalystProvider.deleteExistResultDatasetKey,
                    dataReturnOption.deleteExistResultDataset);
        } catch (JSONException ex) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), ex);
        }

        // The reply is decoded as an array and wrapped by Arrays.asList into a fixed-size list;
        // because an array is not a DatasetSpatialAnalystResult, postJsonRequest records none of
        // these datasets.
        return java.util.Arrays.asList(postJsonRequest(jsonObject, urlString, DatasetSpatialAnalystResult[].class));

    }

    /**
     * 地形属性之计算坡度
     * 
     * @param datasourceName 分析的栅格数据集所在数据源JOSN字符串。
     * @param setting 计算地形属性设置信息。
     * @param slopeType 坡度类型
     * @param zFactor Z缩放系数。
     * @param dataReturnOption 设置结果的选项参数，其中，dataset指定坡度栅格数据集的名称。
     * @return 坡度栅格数据集名称，坡度值以弧度进行量算。
     */
    @Override
    public DatasetSpatialAnalystResult calculateSlope(String datasourceName, TerrainAnalystSetting setting, SlopeType slopeType, double zFactor,
            DataReturnOption dataReturnOption) {
        checkDatasetName(datasourceName);
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath
                        + datasourceName
                        + "/terraincalculation" + "/slope"
                        + ".json" + RestSpatialAnalystProvider.queryStart
                        + "returnContent"
                        + RestSpatialAnalystProvider.trueQuerySuffix;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("zFactor", zFactor);
            // The SlopeType enum is put as is, so JSON serialization decides its text form.
            jsonObject.put("slopeType", slopeType);
            jsonObject.put("terrainAnalystSetting",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(setting));
            jsonObject.put(RestSpatialAnalystProvider.resultDatasetNameKey, dataReturnOption.dataset);
            jsonObject.put(RestSpatialAnalystProvider.deleteExistResultDatasetKey,
                    dataReturnOption.deleteExistResultDataset);
        } catch (JSONException ex) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), ex);
        }

        return postJsonRequest(jsonObject, urlString, DatasetSpatialAnalystResult.class);
    }

    /**
     * 计算面的表面积
     * 
     * @param datasourceName 分析的栅格数据集所在数据源JOSN字符串。
     * @param region 区域
     * @return 地形面积
     */
    @Override
    public double computeSurfaceArea(String datasourceName, Geometry region) {
        // The region is sent as a URL-encoded query parameter of a GET request rather than in a
        // body.
        checkDatasetName(datasourceName);
        double result = 0d;
        // Produces root + "/spatialanalyst/datasets/dem@ds/terraincalculation/area.json?region="
        // followed by the UTF-8 percent-encoded JSON of the region.
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath
                        + datasourceName
                        + "/terraincalculation" + "/area"
                        + ".json" + RestSpatialAnalystProvider.queryStart
                        + "region" + "="
                        + URLEncoder.encode(String.valueOf(
                                RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(region)), StandardCharsets.UTF_8);
        Request request = new Request(Method.GET, urlString);
        try {
            // The reply body is expected to be a bare number; text that is not numeric throws
            // NumberFormatException, and a handled request failure leaves the result at 0d.
            result = Double.valueOf(executeRequestForText(request));
        } catch (RestRequestException re) {
            handleExeption(re);
        }
        return result;
    }

    /**
     * 计算线的表面距离
     * 
     * @param datasourceName 分析的栅格数据集所在数据源JOSN字符串。
     * @param line line 线
     * @return 地形表面距离
     */
    @Override
    public double computeSurfaceDistance(String datasourceName, Geometry line) {
        // Same scheme as the surface area: the line goes in a URL-encoded "line" query parameter
        // and the reply is parsed as a number.
        checkDatasetName(datasourceName);
        double result = 0d;
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath
                        + datasourceName
                        + "/terraincalculation" + "/distance"
                        + ".json" + RestSpatialAnalystProvider.queryStart
                        + "line" + "="
                        + URLEncoder.encode(String.valueOf(
                                RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(line)), StandardCharsets.UTF_8);
        Request request = new Request(Method.GET, urlString);
        try {
            result = Double.valueOf(executeRequestForText(request));
        } catch (RestRequestException re) {
            handleExeption(re);
        }
        return result;
    }

    /**
     * 计算线的剖面
     * 
     * @param datasetName 分析的栅格数据集名称
     * @param line 线状几何对象
     * @param interval 采样间隔
     * @return 剖面分析结果
     */
    @Override
    public ProfileResult calculateProfile(String datasetName, Geometry line, double interval) {
        // Profile calculations are not offered by this provider; all three profile methods throw
        // with the same resource message.
        throw new UnsupportedOperationException(resourceManager.getMessage("RestSpatialAnalystProvider.calculateProfile.notSupported"));
    }

    /**
     * 计算线的剖面
     * 
     * @param datasetName 分析的栅格数据集名称
     * @param lineName 矢量线的名称
     * @param interval 采样间隔
     * @return 剖面分析结果
     */
    @Override
    public ProfileResult calculateProfile(String datasetName, String lineName, double interval) {
        throw new UnsupportedOperationException(resourceManager.getMessage("RestSpatialAnalystProvider.calculateProfile.notSupported"));
    }

    /**
     * 获取两点构成的剖面线
     * 
     * @param startPoint 起始点
     * @param endPoint 终点
     * @param modelDatasets 要计算的GRID数据集名称
     * @param surfaceGrid 结果字段名称
     * @param returnParameterizedModel 结果保存在为数据集，是否删除之前同名的数据集
     * @return 分析返回数据集信息
     */
    @Override
    public DatasetSpatialAnalystResult calculatePlumbProfile(Point2D startPoint, Point2D endPoint, String[] modelDatasets,
            String surfaceGrid, boolean returnParameterizedModel) {
        throw new UnsupportedOperationException(resourceManager.getMessage("RestSpatialAnalystProvider.calculateProfile.notSupported"));
    }

    /**
     * 获取连接起点和终点的代价路径的线。
     * 
     * @param costDatasetName 成本数据集名称
     * @param startPoint 设置的起点的坐标
     * @param endPoint 设置的终点的坐标
     * @param smooth 表示平滑的方式
     * @param smoothDegree 保留点的个数
     * @param dataReturnOption 设置结果的选项参数。
     * @param tolerance 栅格分析窗口的大小。
     * @param angle 距离参数
     * @return 代价路径
     */
    @Override
    public CostPathLineResult costPathLine(String costDatasetName, Point2D startPoint, Point2D endPoint, SmoothMethod smooth, int smoothDegree,
            DataReturnOption dataReturnOption, double tolerance, double angle) {
        // Cost path lines are not offered by this provider and always throw.
        throw new UnsupportedOperationException(resourceManager.getMessage("RestSpatialAnalystProvider.costPathLine.notSupported"));
    }

    /**
     * 根据给定的不规则区域数据集与控制区域的边界几何对象，计算出三类控制区域的土方量并添加到地图。
     * 
     * @param planeName 区域数据集名称
     * @param surfaceName 专题图分段区域所使用的颜色方案名称
     * @param resultDataset 计算填挖方采用的方式
     * @param deleteExistResultDataset 需要拟合结果
     * @param ignoreNoData 需要约束结果
     * @return 提取的1等值线和零等值线组成的结果数据
     */
    @Override
    public CutFillResult cutFill(String planeName, String surfaceName, String resultDataset, boolean deleteExistResultDataset, boolean ignoreNoData) {
        // All cut-fill overloads throw; the first two pass the key as a literal, the others use
        // cutFillNotSupportedKey, and both name the same message.
        throw new UnsupportedOperationException(resourceManager.getMessage("RestSpatialAnalystProvider.cutFill.notSupported"));
    }


    /**
     * 根据给定的不规则区域数据集与控制区域的边界几何对象，计算出三类控制区域的土方量并添加到地图。
     * 
     * @param datasetName 颜色表数据集名称
     * @param region 颜色表名称
     * @param zValue 计算填挖方的土方量
     * @param deleteExistDataset 最外层的等值线数据集
     * @param ignoreNoData 需要拟合结果
     * @return 区域填挖方计算结果数据
     */
    @Override
    public CutFillResult cutFill(String datasetName, Geometry region, double zValue, String resultDataset, boolean deleteExistDataset, boolean ignoreNoData) {
        throw new UnsupportedOperationException(resourceManager.getMessage("RestSpatialAnalystProvider.cutFill.notSupported"));
    }


    /**
     * 根据给定的不规则区域数据集与控制区域的边界几何对象，计算出三类控制区域的土方量并添加到地图。
     * 
     * @param datasetName 颜色表数据集名称
     * @param baseRegion 颜色表名称
     * @param zValue 计算填挖方的土方量
     * @param deleteExistDataset 最外层的等值线数据集
     * @param ignoreNoData 需要拟合结果
     * @return 区域填挖方计算结果数据
     */
    @Override
    public CutFillResult cutFill(String datasetName, Geometry baseRegion, double zValue, boolean baseRegionState, String resultDataset, boolean deleteExistDataset, boolean ignoreNoData) {
        throw new UnsupportedOperationException(resourceManager.getMessage(cutFillNotSupportedKey));
    }


    /**
     * 根据给定的不规则区域数据集与控制区域的边界几何对象，计算出三类控制区域的土方量并添加到地图。
     * 
     * @param datasetName 颜色表数据集名称
     * @param zValue 计算填挖方的土方量
     * @param baseRegionState 需要拟合结果
     * @param baseRegion 采样点数据集
     * @return 区域填挖方计算结果数据
     */
    @Override
    public double cutFill(String datasetName, double zValue, boolean baseRegionState, Geometry baseRegion) {
        throw new UnsupportedOperationException(resourceManager.getMessage(cutFillNotSupportedKey));
    }


    /**
     * 以给定的一点或多点坐标为基准，通过设置淹没的起始高度与限制高度，按照指定的间隔高度模拟不同高度的淹没情况。
     * 
     * @param datasetName 颜色表名称
     * @param zValue 计算填挖方的土方量
     * @param startPoints 提取等值线所在的区域。
     * @return 淹没分析结果数据
     */
    @Override
    public GeometrySpatialAnalystResult flood(String datasetName, double zValue, Geometry startPoints) {
        // Flood analysis is not offered by this provider and always throws.
        throw new UnsupportedOperationException(resourceManager.getMessage("RestSpatialAnalystProvider.flood.notSupported"));
    }


    /**
     * 提取山谷线。
     * 
     * @param datasetName 栅格数据集名称
     * @param extractRegion 提取等值线所在的区域。
     * @param targetDatasource 结果数据集所在数据源JOSN字符串。
     * @param resultGridName 结果数据集名称
     * @param deleteExistResultDataset 提取的最小区域面积，单位以计算单位为平方。
     * @return 提取的山谷线数据集名称
     */
    @Override
    public DatasetSpatialAnalystResult extractValleyLine(String datasetName, Geometry extractRegion, String targetDatasource, String resultGridName, boolean deleteExistResultDataset) {
        // The last argument is the endpoint name under "/physiognomy/", so this posts to
        // ".../physiognomy/extractValleyLine.json".
        return extractPhysiognomy(datasetName, extractRegion, targetDatasource, resultGridName, deleteExistResultDataset, "extractValleyLine");
    }

    /**
     * 提取山脊线。
     * 
     * @param datasetName 栅格数据集所在数据源JOSN字符串。
     * @param extractRegion 提取等值线所在的区域。
     * @param targetDatasource 结果数据集所在数据源JOSN字符串。
     * @param resultGridName 结果数据集名称
     * @param deleteExistResultDataset 提取的最小区域面积，单位以计算单位为平方。
     * @return 提取的山脊线数据集名称
     */
    @Override
    public DatasetSpatialAnalystResult extractRidgeLine(String datasetName, Geometry extractRegion, String targetDatasource, String resultGridName, boolean deleteExistResultDataset) {
        // Same endpoint family as the valley line; only the final segment changes, to
        // "extractRidgeLine".
        return extractPhysiognomy(datasetName, extractRegion, targetDatasource, resultGridName, deleteExistResultDataset, "extractRidgeLine");
    }

    /**
     * 根据路由对象上给定的距离和偏移点生成路由的点对象或线对象。
     * 
     * @param sourceRoute 路由对象
     * @param measure 所选择路由的偏移距离
     * @param offset 所选择路由的偏移位置
     * @param isIgnoreGap 是否忽略偏移
     * @return 定位结果
     */
    @Override
    public GeometrySpatialAnalystResult locatePoint(Route sourceRoute, double measure, double offset, boolean isIgnoreGap) {
        if (null == sourceRoute) {
            throw new IllegalArgumentException(resourceManager.getMessage(nullParamKey, sourceRouteKey));
        }
        // The two start and end measures are zero placeholders; locateRoute sends only the point
        // fields for LocateType.POINT.
        return locateRoute(LocateType.POINT, sourceRoute, 0.0, 0.0, measure, offset, isIgnoreGap);
    }


    /**
     * 根据路由对象上给定的距离和偏移点生成路由的点对象或线对象。
     * 
     * @param routeDatasourceName 路由数据集名称
     * @param routeDatasetName 所选择路由的 ID
     * @param routeId 所选择路由的偏移距离
     * @param measure RouteInfo
     * @param offset 是否忽略偏移
     * @param isIgnoreGap 定位结果
     * @return 定位结果
     */
    @Override
    public GeometrySpatialAnalystResult locatePoint(String routeDatasourceName, String routeDatasetName, String routeId, double measure,
            double offset, boolean isIgnoreGap) {
        return null;
    }

    /**
     * 根据路由对象上给定的距离和偏移点生成路由的点对象或线对象。
     * 
     * @param sourceRoute 路由对象
     * @param startMeasure 所选择路由的起始点偏移距离
     * @param endMeasure 所选择路由的终点偏移距离
     * @return 定位结果
     */
    @Override
    public GeometrySpatialAnalystResult locateLine(Route sourceRoute, double startMeasure, double endMeasure) {
        if (null == sourceRoute) {
            throw new IllegalArgumentException(resourceManager.getMessage(nullParamKey, sourceRouteKey));
        }
        // The point values are zero placeholders; locateRoute sends only startMeasure and
        // endMeasure for LocateType.LINE.
        return locateRoute(LocateType.LINE, sourceRoute, startMeasure, endMeasure, 0.0, 0.0, false);
    }

    /**
     * 根据路由对象上给定的距离和偏移点生成路由的点对象或线对象。
     * 
     * @param routeDatasourceName 路由数据集名称
     * @param routeDatasetName 所选择路由的 ID
     * @param startMeasure 所选择路由的起始点偏移距离
     * @param routeId 所选择路由的终点偏移距离
     * @param endMeasure RouteInfo
     * @return 定位结果
     */
    @Override
    public GeometrySpatialAnalystResult locateLine(String routeDatasourceName, String routeDatasetName, String routeId, double startMeasure,
            double endMeasure) {
        return null;
    }

    /**
     * 计算给定点（计算单位下的对象坐标）在指定路由数据集中的测量值。
     * 
     * @param sourceRoute 路由对象
     * @param point 给定的点
     * @param tolerance 点与线的距离容限值和距离计量单位
     * @param isIgnoreGap 是否忽略偏移
     * @return 计算结果
     */
    @Override
    public RouteCalculateMeasureResult calculateMeasureAtPoint(Route sourceRoute, Point2D point, double tolerance, boolean isIgnoreGap) {
        // Both the route and the point are required; tolerance and isIgnoreGap are sent as given.
        if (sourceRoute == null || point == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(nullParamKey, "calculateMeasure"));
        }
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.geometryPath
                        + "calculatemeasure"
                        + ".json"
                        + RestSpatialAnalystProvider.queryStart
                        + "returnContent"
                        + RestSpatialAnalystProvider.trueQuerySuffix;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isIgnoreGap", isIgnoreGap);
            jsonObject.put("tolerance", tolerance);
            // The route is stored under the "sourceRoute" key, the same key that locateRoute uses.
            jsonObject.put(sourceRouteKey,
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(sourceRoute));
            jsonObject.put("point",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(point));
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }

        // The reply is decoded into RouteCalculateMeasureResult; since this is not a dataset
        // result, postJsonRequest records nothing.
        return postJsonRequest(jsonObject, urlString, RouteCalculateMeasureResult.class);
    }

    /**
     * Reloads the catalog from root + "/spatialanalyst/datasets.json" and rebuilds the derived
     * name collections from it; the lazy getters and executeMathAnalystExpression call it.
     */
    protected void getDataSourceInfos() {
        String urlString = this.serviceRootUrl + "/spatialanalyst/datasets" + ".json";
        Request request = new Request(Method.GET, urlString);
        try {
            // The reply is an array of objects, each holding a "datasetInfo" JSON string.
            JSONArray result = new JSONArray(executeRequestForText(request, CacheModel.WHENDISCONNECTED));
            // Clearing happens only after a successful request, so a failed fetch that the handler
            // absorbs leaves the old cached infos in place.
            this.datasetInfos.clear();
            for (int i = 0; i < result.length(); i++) {
                JSONObject object = result.getJSONObject(i);
                DatasetInfo datasetInfo =
                        this.jsonDecoder.toObject(object.getString("datasetInfo"), DatasetInfo.class);
                this.datasetInfos.add(datasetInfo);
            }
        } catch (JSONException ex) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), ex);
        } catch (RestRequestException re) {
            // JSON errors throw, while request failures go to the handler; if it returns, the loop
            // below runs over whatever infos are cached.
            handleExeption(re);
        }

        // 只为第一个 LINEM 数据集加载表数据集
        boolean flag = false;
        // The names list and name map are never cleared, so repeated loads only add entries;
        // contains and addUniqueEntry keep them free of duplicates.
        for (DatasetInfo datasetInfo : datasetInfos) {
            String datasourceName = datasetInfo.dataSourceName;
            String datasetName = datasetInfo.name;
            // The flag makes loadTabularDatasets run at most once per reload, even when several
            // LINEM datasets exist.
            if (datasetInfo.type.equals(DatasetType.LINEM) && !flag) {
                loadTabularDatasets(datasetName, datasourceName);
                flag = true;
            }
            if (!datasourceNames.contains(datasourceName)) {
                datasourceNames.add(datasourceName);
            }
            addUniqueEntry(this.datasetNameMap, datasourceName, datasetName);
        }
        // Tabular names are merged after the loop so they join each datasource's list next to its
        // spatial datasets.
        if (tabularDatasetMap.size() > 0) {
            for (Map.Entry<String, List<String>> entry : tabularDatasetMap.entrySet()) {
                for (String datasetName : entry.getValue()) {
                    addUniqueEntry(this.datasetNameMap, entry.getKey(), datasetName);
                }
            }
        }
    }


    /**
     * Lower-cased, each constant becomes the URL segment of an extraction endpoint: ISOLINE gives
     * "isoline" and ISOREGION gives "isoregion".
     */
    enum ExtractType {
        ISOLINE, ISOREGION
    }

    /**
     * Put into request bodies as the "operation" field to choose the overlay kind.
     */
    private enum OverlayAnalystType {
        CLIP, ERASE, IDENTITY, INTERSECT, UNION, XOR, UPDATE
    }


    /**
     * Appends value to the list under key only if it is absent, creating the list on first use;
     * adding ("ds", "a") twice to an empty map leaves {ds=[a]}.
     */
    private void addUniqueEntry(Map<String, List<String>> map, String key, String value) {
        if (map.get(key) != null) {
            if (!map.get(key).contains(value)) {
                map.get(key).add(value);
            }
        } else {
            List<String> values = new ArrayList<String>();
            values.add(value);
            map.put(key, values);
        }
    }


    /**
     * Reads the tabular datasets linked to one LINEM dataset through a GET on its
     * generatespatialdata endpoint and stores them in tabularDatasetMap.
     */
    private void loadTabularDatasets(String datasetName, String datasourceName) {
        String urlString =
                this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath + datasetName
                        + RestSpatialAnalystProvider.datasetSeparator + datasourceName + "/linearreferencing/generatespatialdata"
                        + ".json";
        Request request = new Request(Method.GET, urlString);
        try {
            JSONObject result = new JSONObject(executeRequestForText(request, CacheModel.WHENDISCONNECTED));
            // "tabularDatasets" is a JSON array sent as a string, so it is parsed a second time.
            JSONArray tabularDatas = new JSONArray(result.getString("tabularDatasets"));
            for (int j = 0; j < tabularDatas.length(); j++) {
                // Each entry is "name@datasource"; "events@ds" stores "events" under key "ds", and
                // an entry with no "@" throws ArrayIndexOutOfBoundsException.
                String tabularName = tabularDatas.getString(j).split("@")[0];
                addUniqueEntry(this.tabularDatasetMap, tabularDatas.getString(j).split("@")[1], tabularName);
            }
        } catch (RestRequestException re) {
            handleExeption(re);
        } catch (JSONException ex) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), ex);
        }
    }


    /**
     * Stores the setting and calls the base init before checking the URL, so the base class is set
     * up even when no root URL can be derived.
     */
    private void applySetting(RestSpatialAnalystProviderSetting providerSetting) {
        this.providerSetting = providerSetting;
        super.init(this.providerSetting);
        // 去除最后一个斜线
        if (providerSetting.restServiceRootURL != null && providerSetting.restServiceRootURL.trim().length() != 0) {
            String url = providerSetting.restServiceRootURL.trim();
            // Removes repeated trailing slashes as well, so "base//" becomes "base" and a later
            // "base" + "/spatialanalyst/..." never contains a double slash.
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            // A root made only of slashes ends up empty; the error is logged and the previous
            // serviceRootUrl is kept, which is null on a fresh instance.
            if (url.length() == 0) {
                logger.error(resourceManager.getMessage("RSP_INIT_URL_NULL"));
                return;
            }
            this.serviceRootUrl = url;
        } else {
            // A null or blank root URL is only logged, not thrown, so the failure appears later
            // when a request URL starts with "null".
            logger.error(resourceManager.getMessage("RSP_INIT_URL_NULL"));
        }
    }

    /**
     * Rejects null and "" only; a name made of spaces passes and ends up in the URL as given.
     */
    private void checkDatasetName(String datasetName) {
        if (datasetName == null || "".equals(datasetName)) {
            throw new IllegalArgumentException(resourceManager.getMessage(
                    RestSpatialAnalystProvider.nullParamKey, "DatasetName"));
        }
    }

    /**
     * Shared by all dataset-on-dataset overlays; the source dataset goes in the path and the
     * operate dataset, by name, in the body.
     */
    private DatasetSpatialAnalystResult overlayDatasets(String datasetNameA, QueryParameter sourceFilter,
            String datasetNameB, QueryParameter operateFilter, DatasetOverlayResultSetting setting,
            OverlayAnalystType type) {
        checkDatasetName(datasetNameA);
        // The operate dataset is checked only for null, whereas the source name also goes through
        // checkDatasetName.
        if (datasetNameB == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RestSpatialAnalystProvider.nullParamKey,
                    "dataset"));
        }
        // Produces root + "/spatialanalyst/datasets/A@ds/overlay.json?returnContent=true" for
        // every overlay kind; the "operation" field tells them apart.
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath + datasetNameA
                        + "/overlay" + ".json"
                        + RestSpatialAnalystProvider.queryStart
                        + "returnContent"
                        + RestSpatialAnalystProvider.trueQuerySuffix;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("operation", type);
            jsonObject.put("operateDataset", datasetNameB);
            // setting must be non-null, since tolerance, field lists and return options are read
            // from it directly.
            jsonObject.put("tolerance", setting.tolerance);
            jsonObject.put("sourceDatasetFields", setting.sourceDatasetFields);
            jsonObject.put("operateDatasetFields", setting.operateDatasetFields);
            jsonObject.put(RestSpatialAnalystProvider.dataReturnOptionKey,
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(setting.dataReturnOption));
            jsonObject.put("operateDatasetFilter",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(operateFilter));
            jsonObject.put("sourceDatasetFilter",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(sourceFilter));
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }

        return postJsonRequest(jsonObject, urlString, DatasetSpatialAnalystResult.class);
    }

    /**
     * Uses the same overlay endpoint as overlayDatasets but sends geometries under
     * "operateRegions" and no operate filter.
     */
    private DatasetSpatialAnalystResult overlayDatasetWithGeometries(String datasetName, QueryParameter sourceFilter,
            Geometry[] geometries, DatasetOverlayResultSetting setting, OverlayAnalystType type) {
        checkDatasetName(datasetName);
        // A null array is rejected, but an empty array is sent as it is.
        if (geometries == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RestSpatialAnalystProvider.nullParamKey,
                    "geometries"));
        }
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath + datasetName
                        + "/overlay" + ".json"
                        + RestSpatialAnalystProvider.queryStart
                        + "returnContent"
                        + RestSpatialAnalystProvider.trueQuerySuffix;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("operation", type);
            jsonObject.put("operateRegions", RestSpatialAnalystProvider.this.jsonConverter
                    .toFormatedObject(geometries));
            jsonObject.put("tolerance", setting.tolerance);
            jsonObject.put("sourceDatasetFields", setting.sourceDatasetFields);
            jsonObject.put("operateDatasetFields", setting.operateDatasetFields);
            jsonObject.put(RestSpatialAnalystProvider.dataReturnOptionKey,
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(setting.dataReturnOption));
            jsonObject.put("sourceDatasetFilter",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(sourceFilter));
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }
        return postJsonRequest(jsonObject, urlString, DatasetSpatialAnalystResult.class);
    }

    /**
     * Shared by the geometry overlays; both geometries travel in the body to the geometry overlay
     * endpoint.
     */
    private GeometrySpatialAnalystResult overlayGeometries(Geometry geometryA, Geometry geometryB,
            OverlayAnalystType type) {
        if (geometryA == null || geometryB == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RestSpatialAnalystProvider.nullParamKey,
                    "geometry"));
        }
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.geometryPath
                        + "overlay" + ".json"
                        + RestSpatialAnalystProvider.queryStart
                        + "returnContent"
                        + RestSpatialAnalystProvider.trueQuerySuffix;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("operation", type);
            jsonObject.put("sourceGeometry",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(geometryA));
            jsonObject.put("operateGeometry",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(geometryB));
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }
        return postJsonRequest(jsonObject, urlString, GeometrySpatialAnalystResult.class);
    }

    /**
     * Builds one request for both Thiessen input kinds: the common fields first, then a URL and
     * payload chosen by the runtime subtype.
     */
    private ProximityAnalystResult queryThiessenPolygon(AbstractProximityAnalystParameter proximityAnalystParameter) {
        String urlString = "";
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("createResultDataset",
                    proximityAnalystParameter.createResultDataset);
            jsonRequest.put("returnResultRegion",
                    proximityAnalystParameter.returnResultRegion);
            jsonRequest.put(RestSpatialAnalystProvider.resultDatasetNameKey,
                    proximityAnalystParameter.resultDatasetName);
            jsonRequest.put("resultDatasourceName",
                    proximityAnalystParameter.resultDatasourceName);
            // The clip region is sent only when set, so the service applies its default clipping
            // area when none is given.
            if (proximityAnalystParameter.clipRegion != null) {
                jsonRequest.put("clipRegion",
                        RestSpatialAnalystProvider.this.jsonConverter
                                .toFormatedObject(proximityAnalystParameter.clipRegion));
            }
            // Point input posts the points under "points" to the geometry endpoint; dataset input
            // names "name@datasource" in the URL instead.
            if (proximityAnalystParameter instanceof ProximityAnalystParameterForPointsInput) {
                urlString =
                        RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.geometryPath
                                + "thiessenpolygon" + ".json"
                                + RestSpatialAnalystProvider.queryStart
                                + "returnContent" + "=true";
                ProximityAnalystParameterForPointsInput para =
                        (ProximityAnalystParameterForPointsInput) proximityAnalystParameter;
                jsonRequest.put(RestSpatialAnalystProvider.pointsKey,
                        RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(para.points));
            } else if (proximityAnalystParameter instanceof ProximityAnalystParameterForDatasetInput) {
                ProximityAnalystParameterForDatasetInput para =
                        (ProximityAnalystParameterForDatasetInput) proximityAnalystParameter;
                urlString =
                        RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath
                                + para.inputDatasetName + RestSpatialAnalystProvider.datasetSeparator + para.inputDatasourceName
                                + "/thiessenpolygon"
                                + ".json" + RestSpatialAnalystProvider.queryStart
                                + "returnContent" + "=true";
                // The filter is optional and is added only when present.
                if (para.filterQueryParameter != null) {
                    jsonRequest.put(RestSpatialAnalystProvider.filterQueryParameterKey,
                            RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(para.filterQueryParameter));
                }
            }
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }

        // A parameter of neither subtype leaves urlString empty, and the post is still made with
        // only the common fields.
        ProximityAnalystResult result = postJsonRequest(jsonRequest, urlString, ProximityAnalystResult.class);
        // When a result dataset was asked for, its datasource and name from the reply are added to
        // the name map.
        if (proximityAnalystParameter.createResultDataset) {
            addUniqueEntry(this.datasetNameMap, result.datasourceName, result.datasetName);
        }
        return result;
    }

    /**
     * Fills the common reference fields, then adds input data by subtype, posts to the URL the
     * caller built, and records any created dataset.
     */
    private ComputeDistanceResult queryMinDistance(AbstractComputeMinDistanceParameter computeMinDistanceParameter,
            String requestUrl) {

        JSONObject jsonRequest = new JSONObject();
        try {
            // The reference dataset is sent joined as "name@datasource", for example "roads@ds"; a
            // null part turns into the text "null".
            jsonRequest.put("referenceDatasetName",
                    computeMinDistanceParameter.referenceDatasetName + "@" + computeMinDistanceParameter.referenceDatasourceName);

            jsonRequest.put("minDistance",
                    computeMinDistanceParameter.minDistance);
            jsonRequest.put("maxDistance",
                    computeMinDistanceParameter.maxDistance);
            jsonRequest.put("createResultDataset",
                    computeMinDistanceParameter.isCreateResultDataset);
            jsonRequest.put(RestSpatialAnalystProvider.resultDatasetNameKey,
                    computeMinDistanceParameter.resultDatasetName);
            // The result datasource is taken from the reference datasource name, so the request
            // names that datasource for any result dataset.
            jsonRequest.put("resultDatasourceName",
                    computeMinDistanceParameter.referenceDatasourceName);
            if (computeMinDistanceParameter.referenceFilterQueryParameter != null) {
                jsonRequest.put("referenceFilterQueryParameter",
                        RestSpatialAnalystProvider.this.jsonConverter
                                .toFormatedObject(computeMinDistanceParameter.referenceFilterQueryParameter));
            }
            // Dataset input is already named in the URL, so only its optional filter is added;
            // geometry input sends the geometries themselves.
            if (computeMinDistanceParameter instanceof ComputeMinDistanceParameterForDatasetInput) {
                ComputeMinDistanceParameterForDatasetInput para =
                        (ComputeMinDistanceParameterForDatasetInput) computeMinDistanceParameter;
                if (para.inputFilterQueryParameter != null) {
                    jsonRequest.put("inputFilterQueryParameter",
                            RestSpatialAnalystProvider.this.jsonConverter
                                    .toFormatedObject(para.inputFilterQueryParameter));
                }
            } else if (computeMinDistanceParameter instanceof ComputeMinDistanceParameterForGeometriesInput) {
                ComputeMinDistanceParameterForGeometriesInput para =
                        (ComputeMinDistanceParameterForGeometriesInput) computeMinDistanceParameter;
                jsonRequest.put("inputGeometries",
                        RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(para.inputGeometries));
            }
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }
        ComputeDistanceResult result = postJsonRequest(jsonRequest, requestUrl, ComputeDistanceResult.class);
        // The result is recorded only when one was requested and the reply names both its
        // datasource and its dataset.
        if (computeMinDistanceParameter.isCreateResultDataset && result.datasourceName != null
                && result.datasetName != null) {
            addUniqueEntry(this.datasetNameMap, result.datasourceName, result.datasetName);
        }
        return result;
    }

    /**
     * Shared by the dataset-based isoline and isoregion calls; the ExtractType picks the endpoint
     * and the other arguments fill the body.
     */
    private DatasetSpatialAnalystResult extractDataset(String datasetName, ExtractParameter extractParameters,
            QueryParameter filterQueryParameter, String zValueFieldName, DataReturnOption dataReturnOption,
            double resolution, InterpolateType terrainInterpolateType, ExtractType type) {

        checkDatasetName(datasetName);
        // ISOLINE on "dem@ds" gives root +
        // "/spatialanalyst/datasets/dem@ds/isoline.json?returnContent=true".
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath + datasetName + "/"
                        + type.toString().toLowerCase() + ".json"
                        + RestSpatialAnalystProvider.queryStart
                        + "returnContent" + "=true";
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("zValueFieldName", zValueFieldName);
            jsonRequest.put(RestSpatialAnalystProvider.resolutionKey, resolution);
            // The interpolation type is left out when null, so the short overloads never send it.
            if (terrainInterpolateType != null) {
                jsonRequest.put("terrainInterpolateType", terrainInterpolateType);
            }
            jsonRequest.put("resultSetting",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(dataReturnOption));
            jsonRequest.put(RestSpatialAnalystProvider.filterQueryParameterKey,
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(filterQueryParameter));
            jsonRequest.put("extractParameter",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(extractParameters));
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }

        return postJsonRequest(jsonRequest, urlString, DatasetSpatialAnalystResult.class);
    }

    /**
     * Point-based twin of extractDataset: it posts points and z values to the geometry path, for
     * example root + "/spatialanalyst/geometry/isoregion.json?returnContent=true".
     */
    private DatasetSpatialAnalystResult extractFromPoints(Point2D[] points, double[] zValues, double resolution,
            ExtractParameter extractParameters, DataReturnOption dataReturnOption,
            InterpolateType terrainInterpolateType, ExtractType type) {
        if (points == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RestSpatialAnalystProvider.nullParamKey,
                    RestSpatialAnalystProvider.pointsKey));
        }
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.geometryPath + type.toString().toLowerCase() + ".json"
                        + RestSpatialAnalystProvider.queryStart
                        + "returnContent" + "=true";
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put(RestSpatialAnalystProvider.pointsKey,
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(points));
            jsonRequest.put("zValues",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(zValues));
            jsonRequest.put(RestSpatialAnalystProvider.resolutionKey, resolution);
            jsonRequest.put("resultSetting",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(dataReturnOption));
            jsonRequest.put("extractParameter",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(extractParameters));
            if (terrainInterpolateType != null) {
                jsonRequest.put("terrainInterpolateType", terrainInterpolateType);
            }
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }

        return postJsonRequest(jsonRequest, urlString, DatasetSpatialAnalystResult.class);
    }

    /**
     * Shared by the valley and ridge line calls; physiognomyName becomes the last path segment and
     * the rest goes in the body.
     */
    private DatasetSpatialAnalystResult extractPhysiognomy(String datasetName, Geometry extractRegion,
            String targetDatasource, String resultGridName, boolean deleteExistResultDataset, String physiognomyName) {
        checkDatasetName(datasetName);
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath + datasetName
                        + "/physiognomy/" + physiognomyName + ".json" + RestSpatialAnalystProvider.queryStart
                        + "returnContent" + "=true";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extractRegion",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(extractRegion));
            jsonObject.put("targetDatasource", targetDatasource);
            jsonObject.put("resultGridName", resultGridName);
            jsonObject.put(RestSpatialAnalystProvider.deleteExistResultDatasetKey, deleteExistResultDataset);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }
        return postJsonRequest(jsonObject, urlString, DatasetSpatialAnalystResult.class);
    }

    /**
     * Posts to root + "/spatialanalyst/geometry/routelocator.json?returnContent=true"; the type
     * decides which numeric arguments are sent, and the others are ignored.
     */
    private GeometrySpatialAnalystResult locateRoute(LocateType type,
            Route sourceRoute, double routeStartOffsetValue,
            double routeEndOffsetValue, double sourcePointValue,
            double sourcePointOffsetValue, boolean isIgnoreGap) {
        String urlString = this.serviceRootUrl + geometryPath + "routelocator" + ".json" + queryStart + "returnContent" + "=true";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(sourceRouteKey, jsonConverter.toFormatedObject(sourceRoute));
            // A LINE request carries the start and end measures; a POINT request carries the
            // measure, offset and gap flag; the "type" field repeats the choice for the service.
            if (type.equals(LocateType.LINE)) {
                jsonObject.put("startMeasure", routeStartOffsetValue);
                jsonObject.put("endMeasure", routeEndOffsetValue);
                jsonObject.put(typeKey, LocateType.LINE);
            } else if (type.equals(LocateType.POINT)) {
                jsonObject.put("isIgnoreGap", isIgnoreGap);
                jsonObject.put("measure", sourcePointValue);
                jsonObject.put("offset", sourcePointOffsetValue);
                jsonObject.put(typeKey, LocateType.POINT);
            }
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager.getMessage(RestSpatialAnalystProvider.jsonExceptionKey), e);
        }
        return postJsonRequest(jsonObject, urlString, GeometrySpatialAnalystResult.class);
    }

    <T> T postJsonRequest(JSONObject jsonObject, String urlString, Class<T> t) {
        // Posts the JSON body, decodes the reply into the requested class and records any result
        // dataset named in it; almost every analysis ends here.
        T result = null;
        Request request = new Request(Method.POST, urlString);
        request.setEntity(new JsonRepresentation(jsonObject));
        try {
            // Failures go to the base handler; if it returns, result stays null and the
            // bookkeeping below is skipped.
            result = executeRequest(request, t, true);
        } catch (RestRequestException re) {
            handleExeption(re);
        }
        // 记录新生成的结果数据集
        if (result instanceof DatasetSpatialAnalystResult) {
            // The dataset field has the form "name@datasource"; "out@ds" records "out" under key
            // "ds" in datasetNameMap.
            String datasetName = ((DatasetSpatialAnalystResult) result).dataset;
            if (null != datasetName && datasetName.length() > 0) {
                // A non-empty name with no "@" makes index 1 throw ArrayIndexOutOfBoundsException.
                String[] datasetNames = datasetName.split("@");
                addUniqueEntry(this.datasetNameMap, datasetNames[1], datasetNames[0]);
            }
        }
        return result;
    }


    /**
     * 执行代数分析表达式
     * 
     */
    @Override
    public DatasetSpatialAnalystResult executeMathAnalystExpression(String expression, Geometry extractRegion,
            boolean isZip, boolean ignoreNoValue, String targetDatasource, String resultGridName,
            boolean deleteExistResultDataset) {
        // Loads the catalog when it is empty, because the target dataset for the URL is taken from
        // it.
        if (datasetInfos.size() < 1) {
            getDataSourceInfos(); // 加载datasetinfo
        }
        String datasetName = null;
        // The loop does not stop at a match, so the last GRID dataset in catalog order becomes the
        // dataset in the URL, as "name@datasource".
        for (DatasetInfo info : datasetInfos) {
            if (info.type == DatasetType.GRID) {
                datasetName = info.name + datasetSeparator + info.dataSourceName;
            }
        }
        // Without any GRID dataset the call fails with a fixed English message instead of a
        // resource-key message.
        if (datasetName == null) {
            throw new IllegalArgumentException("Has no grid datastet");
        }
        // The chosen grid only anchors the "/mathanalyst" endpoint; the datasets actually used are
        // named inside the expression.
        String urlString =
                RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath
                        + datasetName
                        + "/mathanalyst"
                        + ".json" + RestSpatialAnalystProvider.queryStart
                        + "returnContent"
                        + RestSpatialAnalystProvider.trueQuerySuffix;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("expression", expression);
            jsonObject.put("extractRegion",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(extractRegion));
            jsonObject.put("isZip", isZip);
            jsonObject.put("ignoreNoValue", ignoreNoValue);
            jsonObject.put("targetDatasource", targetDatasource);
            jsonObject.put("resultGridName", resultGridName);
            jsonObject.put(RestSpatialAnalystProvider.deleteExistResultDatasetKey,
                    deleteExistResultDataset);
        } catch (JSONException ex) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), ex);
        }

        return postJsonRequest(jsonObject, urlString, DatasetSpatialAnalystResult.class);
    }

    /**
     * Posts kernel density settings for a source dataset to
     * ".../densityanalyst/kernel.json?returnContent=true"; input must be non-null because its
     * fields are read directly.
     */
    @Override
    public DatasetSpatialAnalystResult kernelDensity( DensityAnalystParameterInput input, String sourceDatasetName,
            String fieldName, String targetDatasourceName, String resultGridName,
            boolean deleteExistResultDataset) {
            // The dataset check runs before any field of input is read, so a bad name fails before
            // a null input would.
            checkDatasetName(sourceDatasetName);
            String urlString =
                    RestSpatialAnalystProvider.this.serviceRootUrl + RestSpatialAnalystProvider.datasetsPath + sourceDatasetName
                            +"/densityanalyst/kernel" + ".json" + RestSpatialAnalystProvider.queryStart
                            + "returnContent" + "=true";
        JSONObject jsonObject = new JSONObject();
        try {
            // The resolution, search radius and bounds come from input; the field, target
            // datasource, grid name and overwrite flag come from the other arguments.
            jsonObject.put("resultGridDatasetResolution",input.resultGridDatasetResolution);
            jsonObject.put("searchRadius", input.searchRadius);
            jsonObject.put("bounds",
                    RestSpatialAnalystProvider.this.jsonConverter.toFormatedObject(input.bounds));
            jsonObject.put("fieldName", fieldName);
            jsonObject.put("targetDatasource", targetDatasourceName);
            jsonObject.put("resultGridName", resultGridName);
            jsonObject.put(RestSpatialAnalystProvider.deleteExistResultDatasetKey, deleteExistResultDataset);
        } catch (JSONException ex) {
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RestSpatialAnalystProvider.jsonExceptionKey), ex);
        }

        return postJsonRequest(jsonObject, urlString, DatasetSpatialAnalystResult.class);
    }


}
