/*
 * Implements the data provider contract by forwarding each call to a remote REST data service
 * whose root URL comes from a RestDataProviderSetting, given either to the constructor or to
 * setProviderContext. Write operations open one HttpURLConnection per request and send a JSON body
 * through Tool.sendRequestByHttpURLConnection. They read back a map that holds the response Status
 * under "status" and the body stream under "entity". Reads and feature queries build Restlet
 * Requests and run them through the RestProviderBase helpers; every feature query posts to the
 * same featureResults resource, and the queries differ only in the getFeatureMode and parameters
 * in the JSON body. Two caches are kept: a datasource info list and a map of dataset info lists
 * keyed by datasource name. Most successful writes evict the affected datasource's dataset list
 * and clear the base class cache. applySetting must have stored a root URL before any request is
 * made, because every path starts from serviceRootUrl.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.commontypes.CodeDomainInfo;
import com.torrerio.services.components.commontypes.DatasetGridInfo;
import com.torrerio.services.components.commontypes.DatasetImageInfo;
import com.torrerio.services.components.commontypes.DatasetInfo;
import com.torrerio.services.components.commontypes.DatasetVectorInfo;
import com.torrerio.services.components.commontypes.DatasourceInfo;
import com.torrerio.services.components.commontypes.DeleteMode;
import com.torrerio.services.components.commontypes.DomainInfo;
import com.torrerio.services.components.commontypes.EditResult;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.components.commontypes.FieldInfo;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GetFeatureParameters;
import com.torrerio.services.components.commontypes.GetFeatureResult;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.RangeDomainInfo;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.SpatialQueryMode;
import com.torrerio.services.components.commontypes.StatisticMode;
import com.torrerio.services.components.spi.DataProvider;
import com.torrerio.services.components.spi.NotSupportedException;
import com.torrerio.services.components.spi.ProviderContext;
import com.torrerio.services.components.spi.ProviderContextAware;
import com.torrerio.services.components.spi.RestProviderSetting;
import com.torrerio.services.components.spi.ServiceRuntimeException;
import com.torrerio.services.providers.resource.RDPResource;
import com.torrerio.services.rest.MethodResult;
import com.torrerio.services.rest.commontypes.DatasourceContent;
import com.torrerio.services.rest.commontypes.GetFeatureMode;
import com.torrerio.services.rest.commontypes.StatisticResult;
import com.torrerio.services.rest.util.FastJsonUtils;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Request;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.slf4j.cal10n.LocLogger;

/**
 * RDP数据服务提供者。
 * <p>
 * 使用本数据服务对象，可以通过 REST 接口访问远程的数据服务。
 * </p>
 */
public class RestDataProvider extends RestProviderBase implements DataProvider, ProviderContextAware {

    // region 字段（私有）
    private static final String datasetNameKey = "datasetName";
    /**
     * Path fragments and keys that are concatenated into resource URLs. For example, root +
     * datasourcesPath + "World" + datasetsPath + "Roads" + jsonSuffix gives
     * root/data/datasources/name/World/datasets/name/Roads.json.
     */
    private static final String queryPrefix = "?";
    private static final String jsonSuffix = ".json";
    private static final String datasourcesPath = "/data/datasources/name/";
    private static final String datasetsPath = "/datasets/name/";
    private static final String postMethod = "POST";
    /**
     * Error bodies are read as {"error":{"errorMsg":"..."}}, so these two keys are looked up one
     * after the other.
     */
    private static final String errorKey = "error";
    private static final String errorMsgKey = "errorMsg";
    private static final String featuresPath = "/features";
    private static final String featuresClearAndAddPath = "/featuresClearAndAdd";
    private static final String featuresKey = "features";
    private static final String trueSuffix = "=true";
    private static final String getFeatureModeKey = "getFeatureMode";
    private static final String datasourceNameKey = "datasourceName";
    /**
     * statusKey and entityKey index the map returned by Tool.sendRequestByHttpURLConnection; the
     * code casts the values to Status and InputStream.
     */
    private static final String statusKey = "status";
    private static final String entityKey = "entity";
    private static final String returnAllKey = "returnAll";
    private static final String returnFeaturesOnlyKey = "returnFeaturesOnly";

    /**
     * Resolves the localized messages used in exceptions and log lines; the logger shares the same
     * resource bundle.
     */
    private static ResourceManager resourceManager = new ResourceManager(
            "com.torrerio.services.providers.RDPResource");
    private static LocLogger logger = LogUtil.getLocLogger(RestDataProvider.class,
            resourceManager);

    /**
     * Trimmed root URL with every trailing slash removed. It stays unset when applySetting rejects
     * the configured URL.
     */
    private String serviceRootUrl;
    private RestDataProviderSetting providerSetting;

    // 数据源信息缓存
    private List<DatasourceInfo> datasourceInfoCache = null;
    // 数据集信息缓存
    private volatile Map<String, List<DatasetInfo>> datasetInfoCache = null;
    /**
     * Guards creation of datasetInfoCache and every put and remove on it. Readers take a lock-free
     * snapshot through the volatile field instead.
     */
    private ReentrantLock cacheLock = new ReentrantLock();

    // endregion

    // region 构造函数
    /**
     * 使用指定的配置初始化数据服务对象。
     *
     * @param providerSetting 服务配置。
     */
    public RestDataProvider(RestDataProviderSetting providerSetting) {
        // If the configured URL is blank, applySetting only logs an error, and the object stays
        // without a root URL or a provider setting.
        applySetting(providerSetting);
    }

    /**
     * 默认构造函数。
     */
    public RestDataProvider() {
    }

    // endregion

    // region 实现 ProviderContextAware

    /*
     * (非 Javadoc)
     * @see com.torrerio.services.components.spi.ProviderContextAware#setProviderContext(com.torrerio.services.components.spi.ProviderContext)
     */
    @Override
    public void setProviderContext(ProviderContext context) {
        // Same configuration path as the constructor, taking the setting object from the injected
        // context.
        applySetting(context.getConfig(RestDataProviderSetting.class));
    }

    // endregion

    // region DataProvider 的创建/复制/移动/删除/存在/重命名
    @Override
    public boolean createDataset(String datasourceName, DatasetInfo datasetInfo) {
        if (StringUtils.isEmpty(datasourceName)) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "datasourceName"));
        }

        if (datasetInfo == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "datasetInfo"));
        }

        // POSTs to the dataset collection of the datasource; the new dataset's type and name
        // travel in the body, not in the URL.
        String path = this.serviceRootUrl + datasourcesPath
                + datasourceName + "/datasets" + jsonSuffix;
        HttpURLConnection connection = null;
        boolean isSuccess = false;

        try {
            connection = openConnection(path);
            // result is null when the JSON body could not be built, and isCreated then reports
            // failure.
            Map<String, Object> result = sendCreateDatasetRequest(connection, datasetInfo);
            // Only 201 Created counts as success; any other status leads to a logged error message
            // and a false return rather than an exception.
            isSuccess = isCreated(result);
            if (!isSuccess) {
                try {
                    String errorMsg = getErrorMessage(result);
                    logger.debug(errorMsg);
                } catch (JSONException e) {
                    throw new ServiceRuntimeException(resourceManager.getMessage(
                            RDPResource.NOTJSONSTRING, "datasets", "CREATDATASET"), e);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after the finally block, whether or not the create succeeded, so the next
        // getDatasetInfos call for this datasource refetches the list.
        evictDatasetInfos(datasourceName);
        clearCaches();
        return isSuccess;
    }

    @Override
    public boolean deleteDataset(String datasourceName, String datasetName) {
        // Validate.notEmpty throws NullPointerException for a null name and
        // IllegalArgumentException for an empty one.
        validateNames(datasourceName, datasetName);

        String path = this.serviceRootUrl + datasourcesPath
                + datasourceName + datasetsPath + datasetName + jsonSuffix;
        HttpURLConnection connection = null;

        try {
            connection = openConnection(path);
            // Sends a DELETE with no body to the dataset resource.
            Map<String, Object> result = sendDeleteDatasetRequest(connection);
            // Caches are dropped before the status is checked, so they are discarded even when the
            // server refuses the delete.
            evictDatasetInfos(datasourceName);
            clearCaches();
            // True only for 200 OK; a missing status also yields false.
            return isSuccess(result);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public boolean containsDataset(String datasourceName, String datasetName) {
        validateNames(datasourceName, datasetName);
        // Goes through getDatasetInfos, so the first call for a datasource fetches and caches the
        // whole dataset list.
        DatasetInfo datasetInfo = getDatasetInfo(datasourceName, datasetName);
        return datasetInfo != null;
    }

    /**
     * Every call throws NotSupportedException, whatever the arguments.
     */
    @Override
    public boolean renameDataset(String datasourceName, String srcDatasetName, String destDatasetName) {
        // 目前不支持重命名
        throw new NotSupportedException(resourceManager.getMessage(RDPResource.RENAMEDATASETNOTSUPPORTED));
    }

    @Override
    public boolean copyDataset(String srcDatasourceName, String srcDatasetName,
            String destDatasourceName, String destDatasetName) {
        boolean isSuccess = false;

        if (StringUtils.isEmpty(srcDatasourceName)) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "srcDatasourceName"));
        }

        if (StringUtils.isEmpty(srcDatasetName)) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "srcDatasetName"));
        }

        if (StringUtils.isEmpty(destDatasourceName)) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "destDatasourceName"));
        }

        // The copy is requested as a POST to the destination datasource's dataset collection; the
        // source datasource and dataset and the new name are sent in the body.
        String path = this.serviceRootUrl + datasourcesPath
                + destDatasourceName + "/datasets" + jsonSuffix;
        HttpURLConnection connection = null;
        try {
            connection = openConnection(path);
            Map<String, Object> result = sendCopyDatasetRequest(connection, srcDatasourceName,
                    srcDatasetName, destDatasetName);
            // As with createDataset, only 201 Created counts as success; other statuses are logged
            // at debug level and give false.
            isSuccess = isCreated(result);
            if (!isSuccess) {
                try {
                    String errorMsg = getErrorMessage(result);
                    logger.debug(errorMsg);
                } catch (JSONException e) {
                    throw new ServiceRuntimeException(resourceManager.getMessage(
                            RDPResource.NOTJSONSTRING, "datasets", "COPYDATASET"), e);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Both datasources are evicted, because the copy target's list gains a dataset and the
        // source list may be stale as well.
        evictDatasetInfos(srcDatasourceName);
        evictDatasetInfos(destDatasourceName);
        return isSuccess;
    }

    // endregion DataProvider 的创建/复制/移动/删除/存在/重命名

    // region DataProvider 的要素操作
    @Override
    public EditResult addFeatures(String datasourceName, String datasetName,
            List<Feature> targetFeatures) {
        validateNames(datasourceName, datasetName);
        if (targetFeatures == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "targetFeatures"));
        }

        // returnContent=true asks the server to answer with the new feature IDs as a JSON array.
        String path = this.serviceRootUrl + datasourcesPath
                + datasourceName + datasetsPath + datasetName + featuresPath + jsonSuffix
                + queryPrefix + "returnContent" + trueSuffix;
        EditResult editResult = new EditResult();

        HttpURLConnection connection = null;
        try {
            connection = openConnection(path);
            Map<String, Object> result = sendAddFeaturesRequest(connection, targetFeatures);
            // The body is read before the status check because the success branch and the failure
            // branch both need it.
            String jsonResult = readBytes((InputStream) result.get(entityKey));

            // A status other than 201 Created goes to the else branch, where the body is parsed as
            // an error message.
            if (((Status) result.get(statusKey)).equals(Status.SUCCESS_CREATED)) {
                editResult.succeed = true;
                // CAD 要素不计算范围
                if (targetFeatures.size() > 0
                        && Geometry.isGeometryCAD(targetFeatures.get(0).geometry)) {
                    editResult.bounds = null;
                } else {
                    if (jsonResult != null) {
                        // Strips the enclosing brackets and splits on commas. "[12,13]" becomes
                        // "12,13", then {"12","13"}, then ids {12, 13}; "[]" gives an empty
                        // string, which StringUtils.split turns into an empty array, so ids has
                        // length 0.
                        String[] strs = StringUtils.split(jsonResult.substring(1, jsonResult.length() - 1),
                                ',');
                        editResult.ids = new int[strs.length];
                        for (int i = 0; i < strs.length; i++) {
                            editResult.ids[i] = Integer.valueOf(strs[i]);
                        }
                    }
                    // The bounds are computed locally from the submitted geometries, not taken
                    // from the server reply.
                    editResult.bounds = computeBounds(targetFeatures);
                }
                evictDatasetInfos(datasourceName);
                clearCaches();
            } else {
                try {
                    // Turns the {"error":{"errorMsg":...}} body into an EditResult with succeed
                    // false and the message set.
                    editResult = parseEditResult(jsonResult);
                } catch (JSONException e) {
                    throw new ServiceRuntimeException(resourceManager.getMessage(
                            RDPResource.NOTJSONSTRING, featuresKey, "ADD"), e);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return editResult;
    }

    @Override
    public EditResult deleteFeatures(String datasourceName, String datasetName, int[] ids) {
        validateNames(datasourceName, datasetName);
        if (ids == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, "ids"));
        }

        // The ids go into the request body as JSON array text, for example {4, 9} becomes "[4,9]".
        JSONArray jsonArray = (JSONArray) jsonConverter.toFormatedObject(ids);

        return deleteFeaturesByMode(datasourceName, datasetName, jsonArray.toString(), ids, DeleteMode.IDS);
    }

    @Override
    public EditResult deleteFeatures(String datasourceName, QueryParameter queryParam) {
        // queryParam.name is used as the dataset name both in validation and in the delete URL.
        validateNames(datasourceName, queryParam.name);
        JSONObject jsonObject = (JSONObject) jsonConverter.toFormatedObject(queryParam);

        // SQL mode passes null ids, so the returned EditResult carries no ids even on success.
        return deleteFeaturesByMode(datasourceName, queryParam.name, jsonObject.toString(), null,
                DeleteMode.SQL);
    }

    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName, Rectangle2D bounds,
            String attributeFilter, String[] fields) {

        // Only the bounds are checked here; the datasource and dataset names are validated later,
        // when buildDatasetKey runs inside queryFeaturesByBounds.
        if (bounds == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, "bounds"));
        }
        if (!bounds.isValid()) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.BOUNDS_INVALID));
        }

        // Null ids and a non-null bounds select BOUNDS or BOUNDS_ATTRIBUTEFILTER mode; -1 leaves
        // maxFeatures out of the request.
        return queryFeaturesByBounds(datasourceName, datasetName, bounds, attributeFilter, null,
                fields, -1);
    }

    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName, int[] ids,
            String[] fields) {
        validateNames(datasourceName, datasetName);
        if (ids == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, "ids"));
        }

        // A null bounds makes queryFeaturesByBounds switch to ID mode and send the ids array.
        return queryFeaturesByBounds(datasourceName, datasetName, null, null, ids, fields, -1);
    }

    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName,
            Geometry queryGeometry, double bufferDistance, String attributeFilter, String[] fields) {
        // A null spatial query mode makes queryFeaturesBySpatial build a BUFFER or
        // BUFFER_ATTRIBUTEFILTER request that uses bufferDistance.
        return queryFeaturesBySpatial(datasourceName, datasetName, queryGeometry, null,
                bufferDistance, attributeFilter, fields, -1);
    }

    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName,
            Geometry queryGeometry, SpatialQueryMode spatialQueryMode, String attributeFilter,
            String[] fields) {
        // The -1 buffer distance is only sent when spatialQueryMode is null; a non-null mode
        // selects SPATIAL or SPATIAL_ATTRIBUTEFILTER instead.
        return queryFeaturesBySpatial(datasourceName, datasetName, queryGeometry,
                spatialQueryMode, -1, attributeFilter, fields, -1);
    }

    @Override
    public EditResult updateFeatures(String datasourceName, String datasetName,
            List<Feature> targetFeatures) {
        validateNames(datasourceName, datasetName);
        if (targetFeatures == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "targetFeatures"));
        }

        // The request goes out as an HTTP POST, with _method=PUT in the query string marking it as
        // an update.
        String path = this.serviceRootUrl + datasourcesPath
                + datasourceName + datasetsPath + datasetName + featuresPath + jsonSuffix
                + queryPrefix + "_method=PUT";
        EditResult editResult = new EditResult();

        HttpURLConnection connection = null;
        try {
            connection = openConnection(path);
            Map<String, Object> result = sendUpdateFeaturesRequest(connection, targetFeatures);

            // Update success is 200 OK, unlike add, which expects 201 Created.
            if (((Status) result.get(statusKey)).equals(Status.SUCCESS_OK)) {
                editResult.succeed = true;
                // Unlike addFeatures, there is no CAD case here, so bounds are always computed
                // from the submitted geometries.
                editResult.bounds = computeBounds(targetFeatures);
                evictDatasetInfos(datasourceName);
                clearCaches();
            } else {
                // The body is read only on failure, because the success path needs nothing from
                // it.
                String jsonResult = readBytes((InputStream) result.get(entityKey));
                try {
                    editResult = parseEditResult(jsonResult);
                } catch (JSONException e) {
                    throw new ServiceRuntimeException(resourceManager.getMessage(
                            RDPResource.NOTJSONSTRING, featuresKey, "UPDATE"), e);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return editResult;
    }

    // endregion

    // region DataProvider 的 clearFeatures
    @Override
    public boolean clearFeatures(String datasourceName, String datasetName) {
        validateNames(datasourceName, datasetName);

        String url = this.serviceRootUrl + datasourcesPath
                + datasourceName + datasetsPath + datasetName + featuresPath + jsonSuffix;
        boolean isSuccess = false;

        // 这是要删除所有要素
        int[] ids = null;
        // ids is null, so the URL is returned unchanged and the DELETE targets the whole features
        // collection, which clears every feature.
        String path = appendIdsParameter(url, ids);
        HttpURLConnection connection = null;
        try {
            connection = openConnection(path);
            Map<String, Object> result = sendDeleteFeaturesRequest(connection);
            // Any status other than 200 OK leads to an exception that carries the server's
            // errorMsg; clearFeatures never returns false after a response.
            if (!((Status) result.get(statusKey)).equals(Status.SUCCESS_OK)) {
                String jsonResult = readBytes((InputStream) result.get(entityKey));
                try {
                    String errorMsg = new JSONObject(jsonResult).getJSONObject(errorKey).getString(
                            errorMsgKey);
                    throw new ServiceRuntimeException(errorMsg);
                } catch (JSONException e) {
                    throw new ServiceRuntimeException(resourceManager.getMessage(
                            RDPResource.NOTJSONSTRING, featuresKey, "CLEAR"), e);
                }
            }
            // Reached only after a 200 OK response.
            isSuccess = true;
            evictDatasetInfos(datasourceName);
            clearCaches();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return isSuccess;
    }

    // endregion

    // region DataProvider 的 getFeature 组

    @Override
    public List<Feature> getFeature(String datasourceName, QueryParameter queryParam) {
        // -1 means no maxFeatures key is added to the request body.
        return getFeature(datasourceName, queryParam, -1);
    }

    @Override
    public List<Feature> getFeature(String datasourceName, QueryParameter queryParam,
            int maxFeatures) {
        // The datasource name is checked here, while the dataset name comes from queryParam.name
        // and is checked again in buildDatasetKey.
        if (StringUtils.isEmpty(datasourceName)) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "datasourceName"));
        }

        if (queryParam == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "queryParam"));
        }

        if (queryParam.name == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(
                    RDPResource.QUERYPARAMETERNAMENULL));
        }

        // The same featureResults resource serves every feature query; returnFeaturesOnly=true
        // asks for the feature list itself in the reply.
        String path = this.serviceRootUrl + "/data/featureResults" + ".java" + queryPrefix
                + "returnContent" + "=true&" + returnFeaturesOnlyKey + trueSuffix;
        Request request = new Request(Method.POST, path);

        // The server identifies the dataset by a "datasource:dataset" key, for example
        // "World:Countries".
        String[] targetDatasetNames = new String[] { buildDatasetKey(datasourceName,
                queryParam.name) };
        JSONObject queryParamJson = (JSONObject) jsonConverter.toFormatedObject(queryParam);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(getFeatureModeKey, GetFeatureMode.SQL);
            jsonObject.put("queryParameter", queryParamJson);
            jsonObject.put("datasetNames", jsonConverter.toFormatedObject(targetDatasetNames));
            // Zero and negative limits are left out, so the server applies no limit.
            if (maxFeatures > 0) {
                jsonObject.put("maxFeatures", maxFeatures);
            }
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            // A JSON build failure is only logged, and the caller gets null instead of a list.
            return null;
        }

        Representation entity = new JsonRepresentation(jsonObject);
        request.setEntity(entity);

        return executeFeatureQuery(request);
    }

    @Override
    public GetFeatureResult getFeature(GetFeatureParameters parameters) {
        // Each branch requires both the type tag and the matching parameter subclass, so a type
        // tag paired with the wrong class falls through to the null result.
        if (GetFeatureParameters.Type.SQL.equals(parameters.type)
                && parameters instanceof GetFeatureParameters.SQLParameters) {
            GetFeatureParameters.SQLParameters queryParameters = (GetFeatureParameters.SQLParameters) parameters;
            return new GetFeatureResult(getFeature(queryParameters.datasourceName,
                    queryParameters.queryParam, parameters.maxFeatures));
        } else if (GetFeatureParameters.Type.BOUNDS.equals(parameters.type)
                && parameters instanceof GetFeatureParameters.BoundsParameters) {
            GetFeatureParameters.BoundsParameters boundsParameters = (GetFeatureParameters.BoundsParameters) parameters;
            // Null ids keep queryFeaturesByBounds in one of the bounds modes.
            return new GetFeatureResult(queryFeaturesByBounds(boundsParameters.datasourceName,
                    boundsParameters.datasetName, boundsParameters.bounds,
                    boundsParameters.attributeFilter, null, boundsParameters.fields,
                    boundsParameters.maxFeatures));
        } else if (GetFeatureParameters.Type.BUFFER.equals(parameters.type)
                && parameters instanceof GetFeatureParameters.BufferParameters) {
            GetFeatureParameters.BufferParameters bufferParameters = (GetFeatureParameters.BufferParameters) parameters;
            // The buffer branch passes a null spatial mode, so the buffer distance and the buffer
            // modes are used.
            return new GetFeatureResult(queryFeaturesBySpatial(bufferParameters.datasourceName,
                    bufferParameters.datasetName, bufferParameters.geometry, null,
                    bufferParameters.bufferDistance, bufferParameters.attributeFilter,
                    bufferParameters.fields, bufferParameters.maxFeatures));
        } else if (GetFeatureParameters.Type.SPATIAL.equals(parameters.type)
                && parameters instanceof GetFeatureParameters.SpatialParameters) {
            GetFeatureParameters.SpatialParameters spatialParameters = (GetFeatureParameters.SpatialParameters) parameters;
            // -1 is the buffer distance; it is ignored because a spatial query mode is supplied.
            return new GetFeatureResult(queryFeaturesBySpatial(spatialParameters.datasourceName,
                    spatialParameters.datasetName, spatialParameters.geometry,
                    spatialParameters.spatialQueryMode, -1, spatialParameters.attributeFilter,
                    spatialParameters.fields, spatialParameters.maxFeatures));
        } else {
            // 未识别的查询参数类型
            return null;
        }
    }

    // endregion

    // region DataProvider 的 getDatasourceInfos
    @Override
    public List<DatasourceInfo> getDatasourceInfos() {
        // A cached list is returned as is, including an empty one. The cache is reset only by
        // updateDatasourceInfo and by sendupdateDatasourceInfoRequest.
        if (datasourceInfoCache != null) {
            return datasourceInfoCache;
        }

        String path = this.serviceRootUrl + "/data/datasources" + jsonSuffix
                + queryPrefix + returnAllKey + trueSuffix;
        Request request = new Request(Method.GET, path);

        try {
            // If the request fails and handleExeption returns normally, the cache stays null, so
            // the next call tries the server again.
            datasourceInfoCache = executeRequestForList(request, DatasourceInfo.class,
                    CacheModel.WHENDISCONNECTED);
        } catch (RestRequestException e) {
            handleExeption(e);
        }

        return datasourceInfoCache;
    }

    // endregion

    // region DataProvider 的 getDatasourceInfo
    @Override
    public DatasourceInfo getDatasourceInfo(String datasourceName) {
        if (StringUtils.isEmpty(datasourceName)) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "datasourceName"));
        }

        // Uses the cached list, so a lookup costs a request only when the cache is empty.
        List<DatasourceInfo> datasourceInfos = getDatasourceInfos();
        if (datasourceInfos == null) {
            return null;
        }
        for (DatasourceInfo datasourceInfo : datasourceInfos) {
            // The name match is exact and case sensitive, and the first matching entry wins.
            if (datasourceInfo.name.equals(datasourceName)) {
                return datasourceInfo;
            }
        }
        return null;
    }

    // endregion

    // region DataProvider 的 updateDatasourceInfo
    @Override
    public void updateDatasourceInfo(String datasourceName, DatasourceInfo newDatasourceInfo) {
        if (StringUtils.isEmpty(datasourceName)) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "datasourceName"));
        }

        if (newDatasourceInfo == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "newDatasourceInfo"));
        }

        String path = this.serviceRootUrl + datasourcesPath + datasourceName
                + jsonSuffix;
        HttpURLConnection connection = null;
        try {
            connection = openConnection(path);
            // Only coordUnit, description and distanceUnit are sent in the PUT body.
            Map<String, Object> result = sendupdateDatasourceInfoRequest(connection,
                    newDatasourceInfo);
            Status status = ((Status) result.get(statusKey));
            if (!status.equals(Status.SUCCESS_OK)) {
                String jsonResult = readBytes((InputStream) result.get(entityKey));
                // The base class cache is cleared before the exception is built, so a failed
                // update still drops cached responses.
                clearCaches();
                if (jsonResult == null) {
                    throw new ServiceRuntimeException(resourceManager.getMessage(
                            RDPResource.ERRORMSG_NULL, path));
                } else {
                    try {
                        String statusCode = String.valueOf(status.getCode());
                        String errorMsg = new JSONObject(jsonResult).getJSONObject(errorKey)
                                .getString(errorMsgKey);

                        throw new ServiceRuntimeException(resourceManager.getMessage(
                                RDPResource.REQUEST_NOT_SUCCESS, path, statusCode, errorMsg,
                                "Status:" + status.toString(), path));
                    } catch (JSONException e) {
                        // A non-JSON error body is wrapped directly, without the localized
                        // request-failure message.
                        throw new ServiceRuntimeException(e);
                    }
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // After a 200 OK the datasource list is refetched on the next getDatasourceInfos call.
        datasourceInfoCache = null;
    }

    // endregion

    // region DataProvider 的 getDatasetInfos/getDatasetInfo
    @Override
    public List<DatasetInfo> getDatasetInfos(String datasourceName) {
        if (StringUtils.isEmpty(datasourceName)) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "datasourceName"));
        }

        // Reads the volatile field once, so the containsKey and get below see the same map even if
        // another thread replaces the field in between.
        Map<String, List<DatasetInfo>> currentDatasetInfoCache = datasetInfoCache;
        // A cached datasource entry is returned without any network call, until a write evicts it.
        if (currentDatasetInfoCache != null && currentDatasetInfoCache.containsKey(datasourceName)) {
            return currentDatasetInfoCache.get(datasourceName);
        }

        String path = this.serviceRootUrl + datasourcesPath
                + datasourceName + "/datasets"
                + jsonSuffix + queryPrefix + returnAllKey + trueSuffix;

        Request request = new Request(Method.GET, path);
        List<DatasetInfo> datasetInfos = null;
        try {
            datasetInfos = executeRequestForList(request, DatasetInfo.class,
                    CacheModel.WHENDISCONNECTED);
        } catch (RestRequestException e) {
            handleExeption(e);
        }

        // A failed fetch is not cached, so the next call tries the server again.
        if (datasetInfos == null) {
            return null;
        }

        try {
            // Lazy creation and insertion happen under the lock, so two threads cannot each create
            // their own map and lose entries.
            cacheLock.lock();
            if (datasetInfoCache == null) {
                datasetInfoCache = new ConcurrentHashMap<String, List<DatasetInfo>>();
            }
            // If another thread cached a list for this datasource while this one was fetching,
            // that earlier list stays cached, and this call returns its own freshly fetched list.
            if (!datasetInfoCache.containsKey(datasourceName)) {
                datasetInfoCache.put(datasourceName, datasetInfos);
            }
        } finally {
            cacheLock.unlock();
        }

        return datasetInfos;
    }

    @Override
    public DatasetInfo getDatasetInfo(String datasourceName, String datasetName) {
        validateNames(datasourceName, datasetName);

        List<DatasetInfo> datasetInfos = getDatasetInfos(datasourceName);

        if (datasetInfos == null) {
            return null;
        }
        for (DatasetInfo datasetInfo : datasetInfos) {
            // The dataset name match is exact and case sensitive; null is returned when nothing
            // matches or the list could not be fetched.
            if (datasetInfo.name.equals(datasetName)) {
                return datasetInfo;
            }
        }
        return null;
    }

    // endregion

    // region DataProvider 的 updateDatasetInfo
    @Override
    public void updateDatasetInfo(String datasourceName, String datasetName,
            DatasetInfo newDatasetInfo) {
        validateNames(datasourceName, datasetName);

        if (newDatasetInfo == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "newDatasetInfo"));
        }

        String path = this.serviceRootUrl + datasourcesPath
                + datasourceName + datasetsPath + datasetName + jsonSuffix;
        HttpURLConnection connection = null;
        Map<String, Object> getResult;
        try {
            connection = openConnection(path);
            // A GET on the dataset resource first confirms the dataset exists; only a 200 OK
            // allows the PUT to be sent.
            getResult = sendGetupdateDatasetInfoRequest(connection);
            if (((Status) getResult.get(statusKey)).equals(Status.SUCCESS_OK)) {
                // An HttpURLConnection serves a single request, so a fresh connection is opened on
                // the same path for the PUT.
                connection.disconnect();
                connection = openConnection(path);
                Map<String, Object> putResult = sendupdateDatasetInfoRequest(connection,
                        newDatasetInfo);
                Status status = (Status) putResult.get(statusKey);
                // Nothing needs doing on a 200 OK; control continues to the cache eviction after
                // the finally block.
                if (status.equals(Status.SUCCESS_OK)) {
                } else {
                    String jsonResult = readBytes((InputStream) putResult.get(entityKey));
                    clearCaches();
                    if (jsonResult == null) {
                        throw new ServiceRuntimeException(resourceManager.getMessage(
                                RDPResource.ERRORMSG_NULL, path));
                    } else {
                        String statusCode = String.valueOf(status.getCode());

                        String errorMsg;
                        try {
                            errorMsg = new JSONObject(jsonResult).getJSONObject(errorKey)
                                    .getString(errorMsgKey);
                        } catch (JSONException e) {
                            throw new ServiceRuntimeException(e);
                        }
                        throw new ServiceRuntimeException(resourceManager.getMessage(
                                RDPResource.REQUEST_NOT_SUCCESS, path, statusCode, errorMsg,
                                "Status:" + status.toString(), path));
                    }
                }
            } else {
                // Failure of the existence check throws without the path or status in the message.
                throw new ServiceRuntimeException(resourceManager.getMessage(
                        RDPResource.REQUEST_NOT_SUCCESS));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only when both requests succeeded, since every failure path throws before this
        // point.
        evictDatasetInfos(datasourceName);
    }

    // endregion

    // region DataProvider 的 getDataFieldInfos

    @Override
    public List<DomainInfo> getDomainInfos(String datasourceName, String datasetName) {
        try {
            // buildDomainUrl validates both names, so invalid names throw before any request is
            // sent.
            String path = buildDomainUrl(datasourceName, datasetName);
            Request request = new Request(Method.GET, path);
            // The reply is fetched as raw text and parsed here, because the list can mix range and
            // code domains.
            return parseDomainInfos(executeRequestForText(request, true));
        } catch (RestRequestException e) {
            handleExeption(e);
        } catch (JSONException e) {
            handleExeption(new RestRequestException(e));
        }

        // Reached only when handleExeption returns normally; the caller then gets an empty list
        // rather than null.
        return new ArrayList<DomainInfo>();
    }



    @Override
    public List<FieldInfo> getFieldInfos(String datasourceName, String datasetName) {
        validateNames(datasourceName, datasetName);

        String fieldsPath = buildFieldsUrl(datasourceName, datasetName);
        // returnAll=true is added to the query string so the server returns every field.
        String path = fieldsPath + queryPrefix + returnAllKey + trueSuffix;

        fieldsPath = buildFieldsUrl(datasourceName, datasetName);
        Request request = new Request(Method.GET, path);
        List<FieldInfo> result = null;
        try {
            result = executeRequestForList(request, FieldInfo.class);
        } catch (RestRequestException e) {
            handleExeption(e);
        }

        // null when the request failed and handleExeption returned normally.
        return result;
    }

    // endregion

    // region DataProvider 的 updateDataFieldInfos
    @Override
    public void updateFieldInfos(String datasourceName, String datasetName,
            List<FieldInfo> newFieldInfos) {
        validateNames(datasourceName, datasetName);

        // An empty list is rejected as well as null, with the same parameter-null message.
        if (newFieldInfos == null || newFieldInfos.size() == 0) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "newFieldInfos"));
        }

        // 预处理传入的字段信息，过滤掉所有以SM开头命名的系统字段
        FieldInfo differentNewField = null;
        Request request = null;
        String fieldPath = "";

        List<FieldInfo> newFields = new ArrayList<FieldInfo>();
        // Field names starting with "SM" in any case are dropped before comparison. "SmID" and
        // "SMUSERID" are skipped, while "NAME" and a one-letter "S" are kept.
        for (FieldInfo newField : newFieldInfos) {
            if (newField.name.length() == 1 || !newField.name.substring(0, 2).equalsIgnoreCase("SM")) {
                newFields.add(newField);
            }
        }

        List<FieldInfo> oldFields = new ArrayList<FieldInfo>();
        // The current fields are fetched from the server and filtered by the same rule, so system
        // fields never affect the comparison.
        List<FieldInfo> oldFieldInfos = getFieldInfos(datasourceName, datasetName);
        for (FieldInfo oldField : oldFieldInfos) {
            if (oldField.name.length() == 1 || !oldField.name.substring(0, 2).equalsIgnoreCase("SM")) {
                oldFields.add(oldField);
            }
        }

        // The sizes of the two filtered lists pick the operation. More old fields means one field
        // was removed, so a DELETE is sent. Equal counts, which is the only case reaching the
        // second branch, means one field changed, so a PUT is sent. More new fields means one was
        // added, so a POST is sent.
        if (oldFields.size() > newFields.size()) {
            // The first old field that has no equal in the new list is deleted, for example old
            // {A,B,C} and new {A,C} deletes B.
            differentNewField = findMissingField(oldFields, newFields);
            fieldPath = buildFieldUrl(datasourceName, datasetName, differentNewField.name);
            request = new Request(Method.DELETE, fieldPath);
        } else if (oldFields.size() >= newFields.size()) {
            // 如果新老字段数量相同，则有可能只是属性发生了变化
            for (FieldInfo oldField : oldFields) {
                // Fields are paired by name ignoring case; an equal pair is skipped, and the first
                // pair that differs becomes the update.
                for (FieldInfo newField : newFields) {
                    if (newField.name.equalsIgnoreCase(oldField.name)) {
                        // 若属性没有发生变化，则跳过，继续做字段名称的判断
                        if (newField.equals(oldField)) {

                        } else {
                            differentNewField = newField;
                            // The URL uses the old field's name, and the body carries the new
                            // definition.
                            fieldPath = buildFieldUrl(datasourceName, datasetName, oldField.name);
                            request = new Request(Method.PUT, fieldPath);
                        }
                        // After the first name match the inner loop stops, whether or not the pair
                        // differed.
                        break;
                    }
                }
                // The outer loop stops after the first changed field, so one call applies at most
                // one field change.
                if (StringUtils.isNotEmpty(fieldPath)) {
                    break;
                }
            }
        } else {
            // The first new field with no equal in the old list is added through a POST to the
            // fields collection.
            differentNewField = findMissingField(newFields, oldFields);
            fieldPath = buildFieldsUrl(datasourceName, datasetName);
            request = new Request(Method.POST, fieldPath);
        }

        // When no differing field was found, no request is sent and the method only clears the
        // caches.
        if (differentNewField != null) {
            JSONObject jsonObject = (JSONObject) jsonConverter.toFormatedObject(differentNewField);
            request.setEntity(new JsonRepresentation(jsonObject));

            MethodResult methodResult = null;
            try {
                methodResult = executeRequest(request, MethodResult.class);
            } catch (RestRequestException e) {
                handleExeption(e);
            }
            // A null methodResult after a handled failure is passed over silently; only an
            // explicit unsuccessful result throws.
            if (methodResult != null && !methodResult.isSucceed()) {
                String exceptionMsg = null;
                if (methodResult.getError() != null) {
                    exceptionMsg = methodResult.getError().getErrorMsg();
                }
                throw new ServiceRuntimeException(resourceManager.getMessage(
                        RDPResource.UPDATEFIELDINFOSFAIL, exceptionMsg));
            }
        }

        // Runs whether or not a request was sent, so the dataset list and the cached responses are
        // always refreshed.
        evictDatasetInfos(datasourceName);
        clearCaches();
    }

    // endregion

    // region DataProvider 的 statistic
    @Override
    public double statistic(String datasourceName, String datasetName, int fieldIndex,
            StatisticMode statisticMode) {
        validateNames(datasourceName, datasetName);

        if (statisticMode == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "statisticMode"));
        }
        // Only negative indexes are rejected here; an index past the last field reaches the
        // server.
        if (fieldIndex < 0) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.FIELDLESSTHANZERO));
        }

        // byIndex=true tells the server that the path segment is an index. For field index 2 the
        // path ends in /fields/2/ followed by statisticMode.toString() and .json?byIndex=true.
        String path = this.serviceRootUrl + datasourcesPath
                + datasourceName + datasetsPath + datasetName + "/fields/" + fieldIndex + "/"
                + statisticMode.toString() + jsonSuffix + queryPrefix + "byIndex" + trueSuffix;

        return executeStatistic(path);
    }

    @Override
    public double statistic(String datasourceName, String datasetName, String fieldName,
            StatisticMode statisticMode) {
        validateNames(datasourceName, datasetName);

        if (fieldName == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "fieldName"));
        }

        if (statisticMode == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "statisticMode"));
        }

        // The field name is put into the path as is, without URL encoding, and no byIndex flag is
        // sent.
        String path = this.serviceRootUrl + datasourcesPath
                + datasourceName + datasetsPath + datasetName + "/fields/" + fieldName + "/"
                + statisticMode.toString() + jsonSuffix;

        return executeStatistic(path);
    }

    // endregion

    // region DataProvider 的 dispose
    @Override
    public void dispose() {
    }

    // endregion

    // region RestProviderBase
    /*
     * (非 Javadoc)
     * @see com.torrerio.services.providers.RestProviderBase#getRestProviderSetting()
     */
    @Override
    protected RestProviderSetting getRestProviderSetting() {
        // null when applySetting rejected a blank URL, since the setting is stored only after that
        // check.
        return providerSetting;
    }

    // endregion



    // region 发送请求的方法
    protected Map<String, Object> sendCreateDatasetRequest(HttpURLConnection connection,
            DatasetInfo datasetInfo) {
        // Returns null if the JSON cannot be built; callers treat a null map as a failed create
        // through isCreated.
        JSONObject json = new JSONObject();
        try {
            json.put("datasetType", datasetInfo.type);
            json.put(datasetNameKey, datasetInfo.name);
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            return null;
        }
        // The JSON representation is turned into a stream, which Tool sends as the request body.
        InputStream entity = readStream(new JsonRepresentation(json));

        return Tool.sendRequestByHttpURLConnection(connection, postMethod,
                entity);
    }

    protected Map<String, Object> sendDeleteDatasetRequest(HttpURLConnection connection) {
        // DELETE with no body; the dataset to remove is identified only by the connection's URL.
        return Tool.sendRequestByHttpURLConnection(connection, "DELETE",
                null);
    }

    protected Map<String, Object> sendCopyDatasetRequest(HttpURLConnection connection,
            String sourceDatasourceName, String sourceDatasetName, String targetDatasetName) {
        // The destination datasource is already in the connection's URL, so only the source names
        // and the new dataset name go in the body.
        JSONObject json = new JSONObject();
        try {
            json.put("srcDatasourceName", sourceDatasourceName);
            json.put("srcDatasetName", sourceDatasetName);
            json.put("destDatasetName", targetDatasetName);
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            return null;
        }

        InputStream entity = readStream(new JsonRepresentation(json));

        return Tool.sendRequestByHttpURLConnection(connection, postMethod,
                entity);
    }

    protected Map<String, Object> sendAddFeaturesRequest(HttpURLConnection connection,
            List<Feature> targetFeatures) {
        // Features are serialized by jsonConverter into a JSON array; addFeatures and
        // clearAndAddFeatures both use this method.
        JSONArray jsonArray = (JSONArray) jsonConverter.toFormatedObject(targetFeatures);
        InputStream entity = readStream(new JsonRepresentation(jsonArray));
        return Tool.sendRequestByHttpURLConnection(connection, postMethod,
                entity);
    }

    /**
     * No body; the URL alone decides which features are removed.
     */
    protected Map<String, Object> sendDeleteFeaturesRequest(HttpURLConnection connection) {
        return Tool.sendRequestByHttpURLConnection(connection, "DELETE",
                null);
    }

    protected Map<String, Object> sendDeleteFeaturesRequest(HttpURLConnection connection,
            String json) {
        InputStream entity = null;
        try {
            // The JSON text is encoded as UTF-8. UTF-8 is always available on the Java platform,
            // so the catch branch, which would send no body, is not expected to run.
            entity = new ByteArrayInputStream(json.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            logger.warn(resourceManager.getMessage("RestDataProvider.UnsupportedEncodingException"), e);
        }
        return Tool.sendRequestByHttpURLConnection(connection, postMethod,
                entity);
    }

    protected Map<String, Object> sendUpdateFeaturesRequest(HttpURLConnection connection,
            List<Feature> targetFeatures) {
        // Sent as POST; updateFeatures puts _method=PUT into the URL to mark the request as an
        // update.
        JSONArray jsonArray = (JSONArray) jsonConverter.toFormatedObject(targetFeatures);
        InputStream entity = readStream(new JsonRepresentation(jsonArray));
        return Tool.sendRequestByHttpURLConnection(connection, postMethod,
                entity);
    }

    protected Map<String, Object> sendupdateDatasourceInfoRequest(HttpURLConnection connection,
            DatasourceInfo datasourceInfo) {
        // Only these three datasource properties are sent; any other change in datasourceInfo is
        // not transmitted.
        JSONObject json = new JSONObject();
        try {
            json.put("coordUnit", datasourceInfo.coordUnit);
            json.put("description", datasourceInfo.description);
            json.put("distanceUnit", datasourceInfo.distanceUnit);
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            return null;
        }
        // The datasource cache is dropped before sending, so it is refetched later whether the
        // update succeeds or fails.
        datasourceInfoCache = null;
        InputStream entity = readStream(new JsonRepresentation(json));
        return Tool.sendRequestByHttpURLConnection(connection, "PUT",
                entity);
    }

    protected Map<String, Object> sendGetupdateDatasetInfoRequest(HttpURLConnection connection) {
        // Plain GET used by updateDatasetInfo only to check that the dataset exists.
        return Tool.sendRequestByHttpURLConnection(connection, "GET",
                null);
    }

    protected Map<String, Object> sendupdateDatasetInfoRequest(HttpURLConnection connection,
            DatasetInfo newDatasetInfo) {
        JSONObject json = new JSONObject();
        try {
            // The projection is converted first, so a conversion failure stops the request before
            // anything is sent.
            JSONObject jsonPrj = (JSONObject) jsonConverter
                    .toFormatedObject(newDatasetInfo.prjCoordSys);
            json.put("description", newDatasetInfo.description);
            json.put("prjCoordSys", jsonPrj);
            // Extra properties are added per subtype: charset and file cache flag for vector
            // datasets, palette for image datasets, no-value for grid datasets.
            if (newDatasetInfo instanceof DatasetVectorInfo) {
                json.put("charset", ((DatasetVectorInfo) newDatasetInfo).charset);
                json.put("isFileCache", ((DatasetVectorInfo) newDatasetInfo).isFileCache);

            } else if (newDatasetInfo instanceof DatasetImageInfo) {
                json.put("palette", ((DatasetImageInfo) newDatasetInfo).palette);
            } else if (newDatasetInfo instanceof DatasetGridInfo) {
                json.put("noValue", ((DatasetGridInfo) newDatasetInfo).noValue);
            }
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            return null;
        }
        InputStream entity = readStream(new JsonRepresentation(json));
        return Tool.sendRequestByHttpURLConnection(connection, "PUT", entity);
    }

    private void applySetting(RestDataProviderSetting providerSetting) {
        // A null or blank URL is logged, and the method returns before storing the setting or
        // initialising the base class.
        if (providerSetting.restServiceRootURL == null
                || providerSetting.restServiceRootURL.trim().length() == 0) {
            logger.error(RDPResource.INVALID_SERVICE_URL, providerSetting.restServiceRootURL);
            return;
        } else {
            // The setting is stored and the base class is initialised before the trailing-slash
            // check, so a URL made only of slashes still leaves these in place.
            this.providerSetting = providerSetting;
            super.init(providerSetting);
        }

        String url = providerSetting.restServiceRootURL.trim();

        // Strips every trailing slash, for example "root//" becomes "root", so concatenated paths
        // never contain "//" at the join.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        // A URL made only of slashes, for example "/", becomes empty here and is rejected without
        // setting serviceRootUrl.
        if (url.length() == 0) {
            logger.error(RDPResource.INVALID_SERVICE_URL, providerSetting.restServiceRootURL);
            return;
        }

        serviceRootUrl = url;
        // 特殊处理 childUriList 属性
        JsonConverter.FieldInfo childUriListField = new JsonConverter.FieldInfo();
        // Tells jsonConverter that DatasourceContent.childUriList is a list of strings, so it is
        // parsed with that element type.
        childUriListField.type = List.class;
        childUriListField.elementTypes = new Class[] { String.class };
        jsonConverter.addTypeRestrict(DatasourceContent.class, "childUriList", childUriListField);
    }

    private String appendIdsParameter(String path, int[] ids) {
        String pathUrl = path;
        // Null ids leave the path unchanged; clearFeatures relies on this to target the whole
        // collection.
        if (ids != null) {
            JSONArray jsonArray = (JSONArray) jsonConverter.toFormatedObject(ids);
            String parma = jsonArray.toString();

            String idsJson = null;
            try {
                // The JSON array is URL encoded, for example {1,2} gives "[1,2]" and then
                // "%5B1%2C2%5D".
                idsJson = URLEncoder.encode(parma, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new ServiceRuntimeException(e);
            }
            pathUrl += queryPrefix + "ids=" + idsJson;
        }
        return pathUrl;
    }

    private Rectangle2D computeBounds(List<Feature> targetFeatures) {
        // The array has one slot per feature. Slots for null features or features without geometry
        // stay null when passed to Rectangle2D.union.
        Rectangle2D[] rect2Ds = new Rectangle2D[targetFeatures.size()];
        for (int i = 0; i < targetFeatures.size(); i++) {
            if (targetFeatures.get(i) != null && targetFeatures.get(i).geometry != null) {
                Rectangle2D bound = targetFeatures.get(i).geometry.getBounds();
                rect2Ds[i] = bound;
            }
        }

        return Rectangle2D.union(rect2Ds);
    }

    private List<Feature> queryFeaturesBySpatial(String datasourceName, String datasetName,
            Geometry queryGeometry, SpatialQueryMode spatialQueryMode, double bufferDistance,
            String attributeFilter, String[] fields, int maxFeatures) {
        // The names are validated here, before any JSON is built.
        validateNames(datasourceName, datasetName);

        if (queryGeometry == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "geometry"));
        }

        // Same featureResults resource and flags as the other feature queries; only the body
        // differs.
        String path = this.serviceRootUrl + "/data/featureResults" + ".java" + queryPrefix
                + "returnContent" + "=true&" + returnFeaturesOnlyKey + trueSuffix;
        Request request = new Request(Method.POST, path);

        String[] targetDatasetNames = new String[] { buildDatasetKey(datasourceName, datasetName) };

        JSONObject jsonObject = new JSONObject();
        try {
            // The presence of a spatial query mode selects the SPATIAL modes; without one, the
            // BUFFER modes apply. A non-empty attribute filter adds _ATTRIBUTEFILTER to either,
            // for example a null mode with filter "SmID>10" gives BUFFER_ATTRIBUTEFILTER.
            if (spatialQueryMode != null) {
                if (attributeFilter != null && !"".equals(attributeFilter)) {
                    jsonObject.put(getFeatureModeKey, GetFeatureMode.SPATIAL_ATTRIBUTEFILTER);
                } else {
                    jsonObject.put(getFeatureModeKey, GetFeatureMode.SPATIAL);
                }
                jsonObject.put("spatialQueryMode", spatialQueryMode);
            } else {
                if (attributeFilter != null && !"".equals(attributeFilter)) {
                    jsonObject.put(getFeatureModeKey, GetFeatureMode.BUFFER_ATTRIBUTEFILTER);
                } else {
                    jsonObject.put(getFeatureModeKey, GetFeatureMode.BUFFER);
                }
                // The buffer distance is sent only in the buffer modes, including the -1 passed by
                // callers that have no distance.
                jsonObject.put("bufferDistance", bufferDistance);
            }

            if (maxFeatures > 0) {
                jsonObject.put("maxFeatures", maxFeatures);
            }

            jsonObject.put("datasetNames", jsonConverter.toFormatedObject(targetDatasetNames));
            jsonObject.put("geometry", jsonConverter.toFormatedObject(queryGeometry));
            // The attribute filter is put in every case, even when empty.
            jsonObject.put("attributeFilter", attributeFilter);
            // Requested fields travel inside a QueryParameter holding a copy of the array; without
            // fields the key is omitted.
            if (fields != null) {
                QueryParameter param = new QueryParameter();
                param.fields = Arrays.copyOf(fields, fields.length);
                jsonObject.put("queryParameter", jsonConverter.toFormatedObject(param));
            }

        } catch (JSONException e) {
            logger.warn(e.getMessage());
            return null;
        }

        Representation entity = new JsonRepresentation(jsonObject);
        request.setEntity(entity);

        return executeFeatureQuery(request);
    }

    private List<Feature> queryFeaturesByBounds(String datasourceName, String datasetName,
            Rectangle2D bounds, String attributeFilter, int[] ids, String[] fields, int maxFeatures) {
        // The names are not validated up front here; buildDatasetKey below does that before the
        // body is built.
        String path = this.serviceRootUrl + "/data/featureResults" + ".java" + queryPrefix
                + "returnContent" + "=true&" + returnFeaturesOnlyKey + trueSuffix;
        Request request = new Request(Method.POST, path);

        String[] targetDatasetNames = new String[] { buildDatasetKey(datasourceName, datasetName) };

        JSONObject jsonObject = new JSONObject();
        try {
            // With bounds, the filter is sent only together with BOUNDS_ATTRIBUTEFILTER. Without
            // bounds, ID mode is used, and any filter is not sent.
            if (bounds != null) {
                if (attributeFilter != null && !"".equals(attributeFilter)) {
                    jsonObject.put(getFeatureModeKey, GetFeatureMode.BOUNDS_ATTRIBUTEFILTER);
                    jsonObject.put("attributeFilter", attributeFilter);
                } else {
                    jsonObject.put(getFeatureModeKey, GetFeatureMode.BOUNDS);
                }
                jsonObject.put("bounds", jsonConverter.toFormatedObject(bounds));
            } else {
                jsonObject.put(getFeatureModeKey, GetFeatureMode.ID);
                // In ID mode the ids array is serialized as is, so its order is the order given by
                // the caller.
                jsonObject.put("ids", jsonConverter.toFormatedObject(ids));
            }
            if (fields != null) {
                QueryParameter param = new QueryParameter();
                param.fields = Arrays.copyOf(fields, fields.length);
                jsonObject.put("queryParameter", jsonConverter.toFormatedObject(param));
            }

            if (maxFeatures > 0) {
                jsonObject.put("maxFeatures", maxFeatures);
            }

            jsonObject.put("datasetNames", jsonConverter.toFormatedObject(targetDatasetNames));
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            return null;
        }

        Representation entity = new JsonRepresentation(jsonObject);
        request.setEntity(entity);
        return executeFeatureQuery(request);
    }

    private String buildDatasetKey(String datasourceName, String datasetName) {
        validateNames(datasourceName, datasetName);
        // Joins the names with a colon, for example "World" and "Countries" give
        // "World:Countries".
        return datasourceName + ":" + datasetName;
    }

    private String buildDomainUrl(String datasourceName, String datasetName) {
        validateNames(datasourceName, datasetName);
        // The domain resource of a dataset; its reply is a JSON array of domain objects.
        return this.serviceRootUrl + datasourcesPath
                + datasourceName + datasetsPath + datasetName + "/domain" + jsonSuffix;
    }

    private String buildFieldsUrl(String datasourceName, String datasetName) {
        validateNames(datasourceName, datasetName);
        // The field collection resource, used for listing fields and for POSTing a new field.
        return this.serviceRootUrl + datasourcesPath
                + datasourceName + datasetsPath + datasetName + "/fields" + ".java";
    }

    private String buildFieldUrl(String datasourceName, String datasetName, String fieldname) {
        validateNames(datasourceName, datasetName);
        // A single field resource, used for the PUT and DELETE sent by updateFieldInfos.
        return this.serviceRootUrl + datasourcesPath
                + datasourceName + datasetsPath + datasetName + "/fields/" + fieldname + ".java";
    }

    private FieldInfo findMissingField(List<FieldInfo> globalFieldInfos, List<FieldInfo> subList) {
        FieldInfo missingField = null;
        // Returns the first element of globalFieldInfos for which subList.contains, and thus
        // FieldInfo.equals, finds no match; null when every element is found.
        for (FieldInfo field : globalFieldInfos) {
            if (!subList.contains(field)) {
                missingField = field;
                break;
            }
        }
        return missingField;
    }

    private void validateNames(String datasourceName, String datasetName) {
        // Both names must be non-null and non-empty; Validate.notEmpty throws on the first failure
        // with the localized message.
        Validate.notEmpty(datasourceName, resourceManager.getMessage(RDPResource.PARAM_NULL, 
                "datasourceName"));
        Validate.notEmpty(datasetName, resourceManager.getMessage(RDPResource.PARAM_NULL, 
                "datasetName"));
    }

    private HttpURLConnection openConnection(String path) {
        try {
            // The path is passed through Tool.setProxyRequestParameter and then through a Restlet
            // Reference, URI and URL; openConnection only creates the connection, and Tool sends
            // the request later.
            return (HttpURLConnection) new Reference(Tool.setProxyRequestParameter(path)).toUri()
                    .toURL().openConnection();
        } catch (MalformedURLException e1) {
            throw new ServiceRuntimeException(e1);
        } catch (IOException e1) {
            throw new ServiceRuntimeException(e1);
        }
    }

    private boolean isSuccess(Map<String, Object> result) {
        Status status = (Status) result.get(statusKey);
        // A missing status counts as failure rather than raising an exception.
        return status != null && status.equals(Status.SUCCESS_OK);
    }

    private InputStream readStream(Representation representation) {
        if (representation == null) {
            return null;
        }

        InputStream inputStream;
        try {
            // Failing to obtain the stream is reported as a ServiceRuntimeException carrying the
            // localized message.
            inputStream = representation.getStream();
        } catch (IOException e) {
            throw new ServiceRuntimeException(
                    resourceManager.getMessage(RDPResource.GETSTREAMFROMREQUESTENTITY), e);
        }
        return inputStream;
    }

    private String readBytes(InputStream entity) {
        if (entity == null) {
            return null;
        }

        String result;
        try {
            // The whole response body is decoded as UTF-8; a null stream gives null, which callers
            // check before parsing.
            result = IOUtils.toString(entity, "utf-8");
        } catch (IOException e) {
            throw new ServiceRuntimeException(
                    resourceManager.getMessage(RDPResource.INPUTSTREAMTOSTRING), e);
        }
        return result;
    }

    private void evictDatasetInfos(String datasourceName) {
        try {
            // Runs under cacheLock so removal cannot interleave with getDatasetInfos creating the
            // map or adding an entry.
            cacheLock.lock();
            if (datasetInfoCache != null && datasetInfoCache.containsKey(datasourceName)) {
                datasetInfoCache.remove(datasourceName);
            }
        } finally {
            cacheLock.unlock();
        }
    }

    private void clearCaches() {
        // Clears the base class cache that RestProviderBase keeps for executed requests.
        super.clearCache();
    }

    private boolean isCreated(Map<String, Object> result) {
        if (result == null) {
            return false;
        }
        // Only 201 Created counts; a null map, from a failed JSON build, gives false.
        return ((Status) result.get(statusKey)).equals(Status.SUCCESS_CREATED);
    }

    private String getErrorMessage(Map<String, Object> result) throws JSONException {
        if (result != null) {
            // Expects the error body {"error":{"errorMsg":...}}; any other shape raises
            // JSONException, which callers wrap with their own message.
            String jsonString = readBytes((InputStream) result.get(entityKey));
            return new JSONObject(jsonString).getJSONObject(errorKey).getString(errorMsgKey);
        }
        return null;
    }

    private EditResult parseEditResult(String jsonResult) throws JSONException {
        EditResult editResult = new EditResult();
        // Parsing a null or non-error body throws JSONException, which each caller turns into a
        // ServiceRuntimeException.
        String errorMsg = new JSONObject(jsonResult).getJSONObject(errorKey).getString(errorMsgKey);
        editResult.succeed = false;
        editResult.message = errorMsg;
        return editResult;
    }

    private List<Feature> executeFeatureQuery(Request request) {
        List<Feature> result = null;
        try {
            // true is passed to executeRequestForList for every feature query, which all share
            // this method.
            result = executeRequestForList(request, Feature.class, true);
        } catch (RestRequestException e) {
            handleExeption(e);
        }
        return result;
    }

    private double executeStatistic(String path) {
        Request request = new Request(Method.GET, path);
        StatisticResult statisticResult = null;
        try {
            statisticResult = executeRequest(request, StatisticResult.class, true);
        } catch (RestRequestException e) {
            handleExeption(e);
        }
        if (statisticResult != null) {
            return statisticResult.result;
        }
        // When no result was obtained and handleExeption returned normally, 0 is returned, which
        // looks the same as a real statistic of zero.
        return 0;
    }

    private List<DomainInfo> parseDomainInfos(String text) throws JSONException {
        // An empty or null reply gives an empty list without parsing.
        if (StringUtils.isEmpty(text)) {
            return new ArrayList<DomainInfo>();
        }

        List<DomainInfo> result = new ArrayList<DomainInfo>();
        JSONArray array = new JSONArray(text);
        FastJsonUtils fastJsonUtils = new FastJsonUtils();
        for (int i = 0; i < array.length(); i++) {
            // Each element is taken as its JSON text so it can be checked first and then converted
            // by FastJsonUtils.
            String string = array.getString(i);

            // A "type" of "RANGE" selects RangeDomainInfo; any other value, including a missing
            // type, selects CodeDomainInfo.
            if (StringUtils.equals((String) new JSONObject(string).get("type"), "RANGE")) {
                result.add(fastJsonUtils.fromJson(string, RangeDomainInfo.class));
            } else {
                result.add(fastJsonUtils.fromJson(string, CodeDomainInfo.class));
            }
        }

        return result;
    }

    private EditResult deleteFeaturesByMode(String datasourceName, String datasetName,
            String param, int[] ids, DeleteMode deleteMode) {

        // _method=DELETE marks the POST as a delete, and deleteMode tells the server how to read
        // the body. IDS mode with ids {4,9} sends body "[4,9]", and SQL mode sends the query
        // parameter JSON.
        String path = this.serviceRootUrl + datasourcesPath
                + datasourceName + datasetsPath + datasetName + featuresPath + jsonSuffix
                + queryPrefix + "_method=DELETE" + "&deleteMode=" + deleteMode.name();

        EditResult editResult = new EditResult();
        HttpURLConnection connection = null;

        try {
            connection = openConnection(path);
            // Sent as POST with the JSON text as the body; the overload without a json argument is
            // the one that sends an HTTP DELETE.
            Map<String, Object> result = sendDeleteFeaturesRequest(connection, param);
            if (((Status) result.get(statusKey)).equals(Status.SUCCESS_OK)) {

                editResult.succeed = true;
                if (ids != null) {
                    // The result reports the requested ids, not a list confirmed by the server;
                    // SQL mode passes null and leaves ids unset.
                    editResult.ids = Arrays.copyOf(ids, ids.length);
                }
                evictDatasetInfos(datasourceName);
                clearCaches();
            } else {
                String jsonResult = readBytes((InputStream) result.get(entityKey));
                try {
                    editResult = parseEditResult(jsonResult);
                } catch (JSONException e) {
                    throw new ServiceRuntimeException(resourceManager.getMessage(
                            RDPResource.NOTJSONSTRING, featuresKey, "DELETE"), e);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return editResult;
    }

    @Override
    public EditResult clearAndAddFeatures(String datasourceName, String datasetName,
            List<Feature> targetFeatures) {
        validateNames(datasourceName, datasetName);
        if (targetFeatures == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RDPResource.PARAM_NULL, 
                    "targetFeatures"));
        }

        // The featuresClearAndAdd resource replaces the dataset's features in one request.
        String path = this.serviceRootUrl + datasourcesPath
                + datasourceName + datasetsPath + datasetName + featuresPath + featuresClearAndAddPath
                + jsonSuffix + queryPrefix + "returnContent" + trueSuffix;
        EditResult editResult = new EditResult();

        HttpURLConnection connection = null;
        try {
            connection = openConnection(path);
            // Reuses the add request, so the features travel as a JSON array in a POST.
            Map<String, Object> result = sendAddFeaturesRequest(connection, targetFeatures);
            String jsonResult = readBytes((InputStream) result.get(entityKey));

            if (((Status) result.get(statusKey)).equals(Status.SUCCESS_CREATED)) {
                editResult.succeed = true;
                // ids is always set to an empty array, even though returnContent=true is
                // requested.
                editResult.ids = new int[0];
                // CAD 要素不计算范围
                if (targetFeatures.size() > 0
                        && Geometry.isGeometryCAD(targetFeatures.get(0).geometry)) {
                    editResult.bounds = null;
                } else {
                    editResult.bounds = computeBounds(targetFeatures);
                }
                evictDatasetInfos(datasourceName);
                clearCaches();
            } else {
                try {
                    // As in addFeatures, any status other than 201 Created is read as an error
                    // body.
                    editResult = parseEditResult(jsonResult);
                } catch (JSONException e) {
                    throw new ServiceRuntimeException(resourceManager.getMessage(
                            RDPResource.NOTJSONSTRING, featuresClearAndAddPath, "CLEARANDADD"), e);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return editResult;
    }
    // endregion
}
