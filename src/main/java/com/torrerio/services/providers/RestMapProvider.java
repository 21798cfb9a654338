/*
 * Implements a map provider that forwards every map operation to a remote REST map service,
 * building URLs under a configured service root and sending GET, POST and DELETE requests through
 * helpers inherited from RestProviderBase. Configuration, from the constructor or from
 * setProviderContext, sets the root URL and the initialized flag, and the map-parameter methods
 * check that flag first. Map names are fetched once and kept. Default map parameters and each
 * map's dynamic projections are cached in synchronized maps that getDefaultMapParameter fills.
 * Image requests check the MapParameter, rectify it against the server default, and encode as
 * query parameters mainly the fields that differ from that default.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.commontypes.ChartFeatureInfoSpec;
import com.torrerio.services.components.commontypes.ChartQueryParameterSet;
import com.torrerio.services.components.commontypes.Color;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.LayerCollection;
import com.torrerio.services.components.commontypes.MapCapability;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.MeasureParameter;
import com.torrerio.services.components.commontypes.MeasureResult;
import com.torrerio.services.components.commontypes.OutputFormat;
import com.torrerio.services.components.commontypes.Overview;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.QueryParameterSet;
import com.torrerio.services.components.commontypes.QueryResult;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.RectifyType;
import com.torrerio.services.components.commontypes.ResourceParameter;
import com.torrerio.services.components.commontypes.ResourceType;
import com.torrerio.services.components.commontypes.ReturnType;
import com.torrerio.services.components.commontypes.SpatialQueryMode;
import com.torrerio.services.components.commontypes.Style;
import com.torrerio.services.components.commontypes.UGCLayer;
import com.torrerio.services.components.spi.ChartMapProvider;
import com.torrerio.services.components.spi.DynamicProjectionable;
import com.torrerio.services.components.spi.MapProvider;
import com.torrerio.services.components.spi.ProviderContext;
import com.torrerio.services.components.spi.ProviderContextAware;
import com.torrerio.services.components.spi.RestProviderSetting;
import com.torrerio.services.components.spi.ServiceRuntimeException;
import com.torrerio.services.providers.resource.RMPResource;
import com.torrerio.services.rest.commontypes.ChildResourceInfo;
import com.torrerio.services.rest.commontypes.MapContent;
import com.torrerio.services.rest.commontypes.QueryMode;
import com.torrerio.services.rest.encoders.JsonEncoder;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.rest.util.MapRestUtil;
import com.torrerio.services.util.CoordinateConversionTool;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.TileTool;
import com.torrerio.services.util.Tool;
import com.torrerio.services.util.cache.ImageCacheHelper;
import com.torrerio.services.util.cache.ImageCacheHelperImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.slf4j.cal10n.LocLogger;

/**
 * Request execution, JSON conversion, the decoder, the message bundle and cache clearing come from
 * RestProviderBase; this class supplies URLs, request bodies and result handling.
 */
public class RestMapProvider extends RestProviderBase implements ChartMapProvider, DynamicProjectionable,
        MapProvider, ProviderContextAware {
    /**
     * mapsPath has no trailing slash, so callers add "/" themselves, while mapsPathPrefix already
     * ends in one and is followed directly by the map name.
     */
    private static final String mapsPath = "/maps";
    private static final String layersPath = "/layers";
    private static final String querySeparator = "?";
    private static final String utf8Charset = "UTF-8";
    private static final String mapNameKey = "mapName";
    private static final String mapsPathPrefix = "/maps/";
    private static final String geometryKey = "geometry";
    private static final String queryModeKey = "queryMode";
    private static final String queryParameterSetKey = "queryParameterSet";
    private static final String queryResultsPath = "/queryResults";
    /**
     * Appended straight after "returnContent", giving the query string "?returnContent=true" on
     * the query endpoints.
     */
    private static final String trueParamValue = "=true";
    private static final String queryParametersKey = "queryParameters";
    /**
     * Used both as the folder under the output path where symbol images are written and as the
     * first segment of their relative path and URL.
     */
    private static final String resourcesPath = "resources";
    /**
     * One shared encoder turns point arrays and symbol styles into JSON text for GET query
     * strings.
     */
    private static final JsonEncoder jsonEncoder = new JsonEncoder();
    private static final Method getMethod = Method.GET;
    /**
     * The bundle name feeds both the localized error messages thrown below and the localized
     * logger.
     */
    private static ResourceManager resourceManager = new ResourceManager(
            "com.torrerio.services.providers.RMPResource");
    private static LocLogger logger = LogUtil.getLocLogger(RestMapProvider.class, resourceManager);
    /**
     * Becomes true only at the very end of configure, after the root URL passes its checks;
     * checkInitialized throws IllegalStateException while it is false.
     */
    private boolean initialized = false;
    /**
     * Holds the last parameter used for each map; getMapImage stores one after each rendered
     * request and getMapParameter seeds it from the default.
     */
    private Map<String, MapParameter> mapParameterCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Default parameters per map name. The map object also serves as the lock in
     * setDefaultMapParameter and getDefaultMapParameter.
     */
    private Map<String, MapParameter> defaultMapParameterCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Trimmed root URL with trailing slashes removed, so every path appended to it starts with
     * "/".
     */
    private String serviceRootUrl;
    /**
     * Filled lazily by getNames; it stays empty, and is requested again, as long as the service
     * lists no maps.
     */
    private List<String> mapNames = new ArrayList<>();
    private RestMapProviderSetting setting;
    /**
     * Projection lists per map, filled once per map while getDefaultMapParameter fetches that
     * map's default parameter.
     */
    private Map<String, List<PrjCoordSys>> dynamicPrjCoordSysCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * 构造函数，必须提供RestMapProviderSetting类型的参数
     * @param setting
     */
    public RestMapProvider(RestMapProviderSetting setting) {
        // configure may log an error and return early on a blank or all-slash URL, leaving the
        // provider uninitialized so later calls throw IllegalStateException.
        configure(setting);
    }

    /**
     * 不提供任何配置，可通过setProviderContext()提供配置。
     */
    public RestMapProvider() {
    }

    /**
     * Throws IllegalArgumentException whose localized message names the missing parameter; it is
     * called before any URL is built.
     */
    protected static void checkParameterNull(Object param, String paramName) {
        if (param == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RMPResource.PARAM_NULL.toString(), paramName));
        }
    }

    /**
     * ProviderContextAware接口的实现函数，从上下文中读取RestMapProviderSetting配置
     * @param ctx 配置提供上下文
     */
    @Override
    public void setProviderContext(ProviderContext ctx) {
        // The config is read as a plain Object and tested with instanceof; any other type is only
        // logged, leaving the provider unconfigured.
        Object config = ctx.getConfig(Object.class);
        if (config instanceof RestMapProviderSetting) {
            configure((RestMapProviderSetting) config);
        } else logger.error(resourceManager.getMessage(RMPResource.INVALID_CONFIG_TYPE.toString()));
    }

    /**
     * 获得服务所支持的地图的名字列表
     * @return 返回服务所支持的地图的名字列表
     * */
    @Override
    public List<String> getNames() {
        // Fails before any network call when the provider was never configured.
        checkInitialized();
        // An empty list means either not fetched yet or the service returned no maps; both cases
        // trigger a new request.
        if (mapNames.size() == 0) {
            // The field is replaced by the fetched list and that same list object is returned to
            // callers.
            mapNames = requestMapNames();
        }
        return mapNames;
    }

    /**
     * 获得服务提供的地图的参数
     * @param mapName
     * @return
     */
    @Override
    public MapParameter getMapParameter(String mapName) {
        checkInitialized();
        // Unknown map names yield null here rather than an exception.
        if (!getNames().contains(mapName)) {
            return null;
        }
        // On the first call for a map the default parameter is fetched and a new MapParameter
        // built from it is stored; the default instance is returned, while later calls return the
        // stored instance itself.
        MapParameter mapParam = mapParameterCache.get(mapName);
        if (mapParam == null) {
            mapParam = getDefaultMapParameter(mapName);
            mapParameterCache.put(mapName, new MapParameter(mapParam));
        }
        return mapParam;
    }

    /**
     * 根据查询条件，移除提供服务所缓存的数据。
     *
     * @param mapName
     *            地图资源名
     * @param bounds
     *            清理范围
     */
    @Override
    public void clearCache(String mapName, Rectangle2D bounds) {
        // Both arguments are ignored; the base class's no-argument clearCache is called.
        super.clearCache();
    }

    /**
     * 获取指定地图参数的地图图片。
     *
     * @param mapParam
     *            指定的地图参数
     * @param imageOutputOption
     *            地图图片输出选项
     * @return 指定地图参数的地图图片或地图图片URL。
     */
    @Override
    public MapImage getMapImage(MapParameter mapParam, ImageOutputOption imageOutputOption) {
        checkInitialized();

        // checkMapParameter receives a new MapParameter built from the argument, so the layers it
        // may fill in are written to that new object, not the caller's.
        MapParameter checkedMapParam = checkMapParameter(new MapParameter(mapParam));

        // Throws on a null option; otherwise yields a new option with a back color and a PNG
        // format filled in when missing.
        imageOutputOption = normalizeOutputOption(imageOutputOption);

        // The server default for the map is fetched and handed to TileTool.rectifyMapParameter
        // together with the checked parameter before the image URL is derived from it.
        MapParameter defaultMapParam = getDefaultMapParameter(checkedMapParam.name);
        TileTool.rectifyMapParameter(checkedMapParam, defaultMapParam);

        // With returnImage false no request is sent and the method returns before
        // mapParameterCache is updated.
        if (!mapParam.returnImage) {
            return new MapImage(checkedMapParam);
        }
        MapImage mapImage = null;
        // The highlight path receives the caller's original mapParam, not the checked one;
        // getHighlightImage rectifies it itself against the default.
        if (mapParam.trackingLayer != null && mapParam.trackingLayer.highlightTargets.size() > 0) {
            mapImage = getHighlightImage(mapParam);
        } else {
            // The image URL is built for every non-highlight request, even when only the bytes are
            // returned.
            String imageUrl = buildImageUrl(checkedMapParam, imageOutputOption);

            mapImage = new MapImage();
            mapImage.mapParam = checkedMapParam;

            // For BINARY the image bytes are downloaded; fetchImageBytes yields an empty array,
            // not null, when the request fails.
            if (mapParam.returnType != null && mapParam.returnType.equals(ReturnType.BINARY)) {
                if (mapImage.imageData == null) {
                    mapImage.imageData = fetchImageBytes(imageUrl);
                }
                // The timestamp marks when the data was fetched, and imageUrl is cleared so
                // callers get data only.
                mapImage.lastModified = System.currentTimeMillis();
                mapImage.imageUrl = null;
            } else if (mapParam.returnType != null && mapParam.returnType.equals(ReturnType.BUFFEREDIMAGE)) {
                if (mapImage.image == null) {
                    mapImage.image = fetchBufferedImage(imageUrl);
                }
                mapImage.lastModified = System.currentTimeMillis();
                mapImage.imageUrl = null;
            } else {
                // Any other return type, including a null one, gets only the URL and nothing is
                // downloaded.
                mapImage.imageUrl = imageUrl;
            }
        }
        // Records the parameter the image was actually produced with, keyed by its name, so
        // getMapParameter can return it later.
        mapParameterCache.put(mapImage.mapParam.name, new MapParameter(mapImage.mapParam));
        return mapImage;
    }

    /**
     * Decodes whatever fetchImageBytes returns, which is an empty array after a failed request.
     */
    private BufferedImage fetchBufferedImage(String imageUrl) {
        byte[] data = this.fetchImageBytes(imageUrl);
        return TileTool.getBufferedImageFromBytes(data);
    }

    /**
     * 获取符号资源的图片完整访问URL。
     *
     * @param mapName
     *            地图名称
     * @param resourceParameter
     *            获取的符号资源的参数
     * @return 符号资源的图片URL。
     */
    @Override
    public String getResource(String mapName, ResourceParameter resourceParameter) {
        // Asks the service for the symbol image URL, downloads the bytes, writes them under the
        // output path, and returns a public URL for the written file.
        String srcUrl = requestResourceImageUrl(mapName, resourceParameter);
        byte[] imageBytes = fetchImageBytes(srcUrl);
        // The relative path has the form resources/<map>/<type>/_<hash>.<format>, built by
        // buildResourceFilePath.
        String compositNameStyle = buildResourceFilePath(mapName, resourceParameter);
        String savaPath = setting.getOutputPath() + "/" + compositNameStyle;
        File file = new File(savaPath);
        File resourcesDir = new File(setting.getOutputPath() + "/" + resourcesPath);
        // The resolved file must lie inside the resources folder; a map name whose path segments
        // lead outside it is rejected with an IllegalArgumentException.
        if (!isInsideFolder(resourcesDir, file)) {
            throw new IllegalArgumentException(resourceManager.getMessage(
                    RMPResource.MAP_NAME_NOT_EXIST.toString(), mapName));
        }
        File fileDir = new File(file.getParent());
        // An existing file is deleted first; a failed delete is only logged and the write below
        // still runs.
        if (file.exists()) {
            boolean delete = file.delete();
            if (!delete) {
                logger.warn(String.format("delete file(%s) failed", file.getAbsolutePath()));
            }
        }

        // Missing parent folders are created; a failure is only logged.
        if (!fileDir.exists()) {
            boolean mkdirs = fileDir.mkdirs();
            if (!mkdirs) {
                logger.error(String.format("Create dir(%s) failed", fileDir.getAbsolutePath()));
            }
        }
        // A failed write is logged and the URL is still returned even though the file may not
        // exist.
        try {
            FileUtils.writeByteArrayToFile(file, imageBytes);
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        // The URL is derived from the same relative path that was written.
        return toOutputUrl(compositNameStyle);
    }

    /**
     * 根据指定的点串和量算参数测量距离。
     *
     * @param mapName
     *            地图资源名称
     * @param pointArrays
     *            待量算的点串
     * @param measureParam
     *            距离量算的参数集合
     * @return 测量结果集合
     */
    @Override
    public MeasureResult measureDistance(String mapName, Point2D[] pointArrays, MeasureParameter measureParam) {
        // The mode string "distance" becomes the path segment of the request, giving
        // maps/<name>/distance.json.
        return measure(mapName, pointArrays, measureParam, "distance");
    }

    /**
     * 根据指定的点串和量算参数测量面积。
     *
     * @param mapName
     *            地图资源名称
     * @param pointArrays
     *            待量算的点串
     * @param measureParam
     *            面积量算的参数集合
     * @return 测量结果集合
     */
    @Override
    public MeasureResult measureArea(String mapName, Point2D[] pointArrays, MeasureParameter measureParam) {
        // The mode string "area" becomes the path segment of the request, giving
        // maps/<name>/area.json.
        return measure(mapName, pointArrays, measureParam, "area");
    }

    /**
     * Sends GET <root>/maps/<name>/<mode>.json?point2Ds=<json>&unit=<unit> and decodes the
     * response as a MeasureResult.
     */
    private MeasureResult measure(String mapName, Point2D[] pointArrays, MeasureParameter measureParam, String mesureMode) {
        checkParameterNull(mapName, mapNameKey);

        if (measureParam == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RMPResource.PARAM_NULL, "measureParam"));
        }
        // With a null or empty point array the point2Ds parameter is sent with the empty string;
        // an IOException while reading the encoded text is logged and also leaves it empty.
        String p2dsStr = "";
        if (pointArrays != null && pointArrays.length > 0) {
            Representation pointRep = jsonEncoder.toRepresentation(MediaType.APPLICATION_JSON, pointArrays);
            try {
                // The encoder's JSON text is passed through encodeToJson once more before being
                // URL-encoded below.
                p2dsStr = encodeToJson(pointRep.getText());
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        StringBuilder urlBuilder = new StringBuilder().append(serviceRootUrl).append(mapsPathPrefix).append(mapName)
                .append("/").append(mesureMode).append(".json").append(querySeparator);

        // The points are URL-encoded, while the unit is appended through its toString without
        // encoding.
        urlBuilder.append("point2Ds=").append(urlEncode(p2dsStr)).append("&").append("unit=").append(measureParam.unit);

        Request request = new Request(Method.GET, urlBuilder.toString());
        try {
            // On a request error handleExeption runs, and null is returned only if it does not
            // throw.
            return executeRequest(request, MeasureResult.class);
        } catch (RestRequestException e) {
            handleExeption(e);
            return null;
        } finally {
            if (request != null) {
                request.release();
            }
        }
    }

    /**
     * 查询指定地图中与参照对象在一定距离内的要素。
     *
     * @param mapName
     *            要查询的地图名称。
     * @param geometry
     *            参照对象（点/面）。
     * @param distance
     *            查询距离，单位与地图单位一致。
     * @param queryParamSet
     *            查询参数。
     * @return 查询操作返回的要素数据集
     */
    @Override
    public QueryResult queryByDistance(String mapName, Geometry geometry, double distance,
                                       QueryParameterSet queryParamSet) {
        // A null spatial mode makes executeGeometryQuery send a distance query with this distance.
        return executeGeometryQuery(mapName, geometry, null, distance, queryParamSet);
    }

    /**
     * 根据指定空间操作关系来过滤指定图层的要素数据的方法。
     *
     * @param mapName
     *            要查询的地图名称。
     * @param geometry
     *            指定的对象（点/线/面）。
     * @param spatialQueryMode
     *            空间查询操作模式。
     * @param queryParamSet
     *            查询参数。
     * @return 查询操作返回的要素数据集
     */
    @Override
    public QueryResult queryByGeometry(String mapName, Geometry geometry, SpatialQueryMode spatialQueryMode,
                                       QueryParameterSet queryParamSet) {
        // The non-null mode selects the spatial branch, where the -1 distance is not sent; a null
        // mode would instead turn this into a distance query with distance -1.
        return executeGeometryQuery(mapName, geometry, spatialQueryMode, -1D, queryParamSet);
    }

    /**
     * 根据指定范围与选定图层上的要素是否有交集来查询要素的方法
     *
     * @param mapName
     *            要查询的地图名称。
     * @param bounds
     *            地理范围。
     * @param queryParamSet
     *            查询参数。
     * @return 查询操作返回的要素数据集。
     */
    @Override
    public QueryResult queryByBounds(String mapName, Rectangle2D bounds, QueryParameterSet queryParamSet) {

        // Validates the arguments, then POSTs {queryMode: BoundsQuery, bounds, queryParameters} as
        // JSON to <root>/maps/<name>/queryResults.java?returnContent=true.
        checkParameterNull(mapName, mapNameKey);
        checkParameterNull(bounds, "bounds");
        checkParameterNull(queryParamSet, queryParameterSetKey);

        String getUrl = new StringBuilder().append(serviceRootUrl).append(mapsPathPrefix).append(mapName)
                .append(queryResultsPath).append(".java").append(querySeparator)
                .append("returnContent").append(trueParamValue).toString();

        Request request = new Request(Method.POST, getUrl);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(queryModeKey, QueryMode.BoundsQuery);
            jsonObject.put("bounds", jsonConverter.toFormatedObject(bounds));
            jsonObject.put(queryParametersKey, jsonConverter.toFormatedObject(queryParamSet));
        } catch (JSONException e) {
            logger.error(e.getMessage());
            return null;
        }
        request.setEntity(new JsonRepresentation(jsonObject));

        QueryResult queryResult = null;
        try {
            queryResult = executeRequest(request, QueryResult.class);
        } catch (RestRequestException e) {
            // Error code 1001 is only logged and turns into a null result; every other code goes
            // to handleExeption, after which null is returned if it does not throw.
            if (e.code == 1001) {
                logger.error(e.getMessage());
                return null;
            } else {
                handleExeption(e);
            }
        } finally {
            if (request != null)
                request.release();
        }
        return queryResult;
    }

    /**
     * 根据过滤条件来查询指定图层的要素数据的方法
     *
     * @param mapName
     *            要查询的地图名称。
     * @param queryParamSet
     *            查询参数。
     * @return 查询操作返回的要素数据集。
     */
    @Override
    public QueryResult queryBySQL(String mapName, QueryParameterSet queryParamSet) {
        // Same endpoint and flow as queryByBounds, but the body carries only queryMode SqlQuery
        // and the query parameters, and every error code goes to handleExeption.
        checkParameterNull(mapName, mapNameKey);
        checkParameterNull(queryParamSet, queryParameterSetKey);

        String getUrl = new StringBuilder().append(serviceRootUrl).append(mapsPathPrefix).append(mapName)
                .append(queryResultsPath).append(".java").append(querySeparator)
                .append("returnContent").append(trueParamValue).toString();

        Request request = new Request(Method.POST, getUrl);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(queryModeKey, QueryMode.SqlQuery);
            jsonObject.put(queryParametersKey, jsonConverter.toFormatedObject(queryParamSet));
        } catch (JSONException e) {
            // Unlike the bounds query, JSON building errors here are logged at warn level before
            // returning null.
            logger.warn(e.getMessage());
            return null;
        }
        request.setEntity(new JsonRepresentation(jsonObject));

        QueryResult queryResult = null;
        try {
            queryResult = executeRequest(request, QueryResult.class);
        } catch (RestRequestException e) {
            handleExeption(e);
        } finally {
            if (request != null)
                request.release();
        }
        return queryResult;
    }

    /**
     * 设置服务提供的默认地图参数。 实现方应根据传入的MapParameter参数返回给定的地图。
     * 如果返回的地图参数与传入的默认参数不一致，需要在返回的MapParameter中修改与传入的默认地图参数不一致的成员变量的值。
     *
     * @param mapParam
     *            地图服务可能接受的地图输出请求参数中的一个或几个。
     * @return 与传入的参数一致的地图参数信息。返回的MapParameter不应影响传入的MapParameter。
     */
    @Override
    public MapParameter setDefaultMapParameter(MapParameter mapParam) {
        // Holding the defaultMapParameterCache lock while rendering is possible because
        // getMapImage reaches getDefaultMapParameter, which locks the same object, and Java
        // monitors are reentrant.
        checkInitialized();
        synchronized (defaultMapParameterCache) {
            // The map is rendered with a default output option, and whether an image is actually
            // fetched depends on mapParam.returnImage; the rectified parameter from the result
            // becomes the new default.
            MapImage mapImage = getMapImage(mapParam, new ImageOutputOption());
            MapParameter newDefaultMapParameter = mapImage.mapParam;
            // The stored object is the one taken from the MapImage, and the caller receives a new
            // MapParameter built from it.
            defaultMapParameterCache.put(newDefaultMapParameter.name, newDefaultMapParameter);
            return new MapParameter(newDefaultMapParameter);
        }
    }

    /**
     * 获取服务提供的默认地图参数
     *
     * @param mapName
     *            指定的地图名称
     * @return 服务提供的默认地图参数
     */
    @Override
    public MapParameter getDefaultMapParameter(String mapName) {
        // Unknown map names return null before any request; otherwise the cache is read first and
        // the service is asked only on a miss.
        checkInitialized();
        if (!getNames().contains(mapName)) {
            return null;
        }
        MapParameter defaultMapParam = defaultMapParameterCache.get(mapName);
        if (defaultMapParam == null) {
            synchronized (defaultMapParameterCache) {
                // Builds GET <root>/maps/<name>.json and executes it with the WHENDISCONNECTED
                // cache model.
                StringBuilder urlBuilder = new StringBuilder(serviceRootUrl);
                urlBuilder.append(mapsPath);
                urlBuilder.append("/").append(mapName).append(".").append("json");
                Request request = new Request(getMethod, urlBuilder.toString());
                MapContent mapContent = null;
                try {
                    mapContent = executeRequest(request, MapContent.class, CacheModel.WHENDISCONNECTED);
                    // The same request object is executed again as text to read the map's dynamic
                    // projections, but only the first time each map is seen.
                    if (!dynamicPrjCoordSysCache.containsKey(mapName)) {
                        List<PrjCoordSys> prjCoordSysArrayList = requestDynamicPrjCoordSyses(request);
                        dynamicPrjCoordSysCache.put(mapName, prjCoordSysArrayList);
                    }
                    // Layers are fetched by a separate request; both the map content and the layer
                    // list must be non-null to build the parameter, and otherwise nothing is
                    // cached, so the next call tries again.
                    List<Layer> layerList = getLayers(mapName);
                    if (mapContent != null && layerList != null) {
                        ArrayList<Layer> layers = new ArrayList<>();
                        layers.addAll(layerList);
                        defaultMapParam = MapRestUtil.getMapParameter(mapContent, layers);
                    }
                    if (defaultMapParam != null) {
                        // The cache key is the name parsed from the service response, not the
                        // mapName argument.
                        defaultMapParameterCache.put(defaultMapParam.name, defaultMapParam);
                    }
                } catch (RestRequestException e) {
                    handleExeption(e);
                } finally {
                    if (request != null) {
                        request.release();
                    }
                }
            }
        }

        // Callers receive a new MapParameter built from the cached one rather than the cached
        // instance.
        return new MapParameter(defaultMapParam);
    }

    /**
     * 获得一个以全幅范围显示的地图图片，指定图层名称时使用该图层的范围
     * @param layerName 图层名称
     * @param mapParam  地图参数
     * @param option 地图参数输出选项
     * @return 一个以全幅范围显示的地图图片
     */
    @Override
    public MapImage viewEntire(String layerName, MapParameter mapParam, ImageOutputOption option) {
        // Starts from the default layers and computes the extent to show, then renders it through
        // getMapImage, using and filling the file cache when enabled.
        checkInitialized();
        List<Layer> layers = getDefaultMapParameter(mapParam.name).layers;
        // The start rectangle uses Double.MAX_VALUE and its negative so the first layer's edges
        // win every comparison below. Example: layers (0,0)-(10,5) then (-2,1)-(8,9) give
        // (-2,0)-(10,9).
        Rectangle2D viewEntireBounds = new Rectangle2D(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE,
                -Double.MAX_VALUE);

        for (Layer layer : layers) {
            // A matching layer discards the union built so far and uses that layer's bounds alone;
            // with a null layerName no layer matches.
            if (layer.name.equals(layerName)) {
                viewEntireBounds = new Rectangle2D(layer.bounds);
                break;
            }

            Rectangle2D bounds = layer.bounds;
            // A layer without bounds contributes the request's own bounds instead.
            if (bounds == null) {
                bounds = mapParam.bounds;
            }
            if (viewEntireBounds.leftBottom.x > bounds.leftBottom.x) {
                viewEntireBounds.leftBottom.x = bounds.leftBottom.x;
            }
            if (viewEntireBounds.leftBottom.y > bounds.leftBottom.y) {
                viewEntireBounds.leftBottom.y = bounds.leftBottom.y;
            }

            if (viewEntireBounds.rightTop.x < bounds.rightTop.x) {
                viewEntireBounds.rightTop.x = bounds.rightTop.x;
            }
            if (viewEntireBounds.rightTop.y < bounds.rightTop.y) {
                viewEntireBounds.rightTop.y = bounds.rightTop.y;
            }
        }

        MapParameter newMapParam = new MapParameter(mapParam);
        newMapParam.viewBounds = viewEntireBounds;
        // With no layer name the union computed above is replaced by the parameter's full bounds.
        if (layerName == null) {
            newMapParam.viewBounds = new Rectangle2D(newMapParam.bounds);
        }
        // With dynamic projection the extent, expressed in the default map's projection, is
        // converted into the requested projection.
        if (mapParam.dynamicProjection) {
            newMapParam.viewBounds = CoordinateConversionTool.convert(newMapParam.viewBounds,
                    getDefaultMapParameter(mapParam.name).prjCoordSys, newMapParam.prjCoordSys);
        }
        // Rectifying by view bounds makes the rendered extent follow viewBounds rather than center
        // and scale.
        newMapParam.rectifyType = RectifyType.BYVIEWBOUNDS;

        // A previously written cache file is returned directly when it exists, skipping the
        // service.
        if (newMapParam.returnImage && newMapParam.cacheEnabled) {
            MapImage mapImage = getCachedImage(newMapParam, option);
            if (mapImage != null) {
                return mapImage;
            }
        }
        MapImage mapImage = getMapImage(newMapParam, option);
        // The image is written to the cache path only when bytes came back, which happens for the
        // BINARY return type.
        if (mapParam.cacheEnabled && mapImage != null && ArrayUtils.isNotEmpty(mapImage.imageData) ) {
            ImageCacheHelper tool = new ImageCacheHelperImpl(setting.getOutputPath(),
                    setting.getOutputSite());
            String imagePath = tool.getImageFileName(newMapParam, option);
            File file = new File(imagePath);
            try {
                FileUtils.writeByteArrayToFile(file, mapImage.imageData);
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }

        return mapImage;
    }

    /**
     * 获取一个Overview对象，用于指定地图的区域显示
     * */
    @Override
    public Overview getOverview(MapParameter mapParam, ImageOutputOption option) {
        // No explicit init check is needed here because checkMapParameter calls getNames, which
        // performs it.
        MapParameter checkedMapParam = checkMapParameter(mapParam);
        ImageOutputOption normalizedOption = normalizeOutputOption(option);
        // The format comes from the normalized option, while transparency is read from the
        // original option, which normalizeOutputOption has already ensured is non-null.
        String kvpStr = createMapParamKVPPart(checkedMapParam, normalizedOption.format, option.transparent);
        String mapUrl = buildOverviewUrl(mapParam.name).toString();
        // Requests <root>/maps/<name>/overview.json followed by the parameter query string.
        return requestOverview(mapUrl + ".json" + kvpStr);
    }

    /**
     * 根据指定对象来查找最近的对象，如果指定的对象中包括了线或面，则查找这些线或面的端点到点，或这些面的顶点到点的最小距离对象的方法
     *
     * @param mapName
     *            要查询的地图名称。
     * @param geometry
     *            指定的对象（点/线/面）。
     * @param tolerance
     *            查找距离
     * @param queryParamSet
     *            查询参数。
     * @return 查询操作返回的要素数据集。
     */
    @Override
    public QueryResult findNearest(String mapName, Geometry geometry, double tolerance, QueryParameterSet queryParamSet) {
        // Validates the arguments and POSTs {distance, queryMode: FindNearest, geometry,
        // queryParameters} to the same queryResults endpoint as the other queries.
        checkParameterNull(mapName, mapNameKey);
        checkParameterNull(geometry, geometryKey);
        checkParameterNull(queryParamSet, queryParameterSetKey);

        String getUrl = new StringBuilder().append(serviceRootUrl).append(mapsPathPrefix).append(mapName)
                .append(queryResultsPath).append(".java").append(querySeparator)
                .append("returnContent").append(trueParamValue).toString();

        Request request = new Request(Method.POST, getUrl);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("distance", tolerance);
            jsonObject.put(queryModeKey, QueryMode.FindNearest);
            jsonObject.put(geometryKey, jsonConverter.toFormatedObject(geometry));
            jsonObject.put(queryParametersKey, jsonConverter.toFormatedObject(queryParamSet));
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            return null;
        }
        request.setEntity(new JsonRepresentation(jsonObject));

        QueryResult queryResult = null;
        try {
            queryResult = executeRequest(request, QueryResult.class);
        } catch (RestRequestException e) {
            // Every error code goes to handleExeption; null is returned if that call does not
            // throw.
            handleExeption(e);
        } finally {
            if (request != null)
                request.release();
        }
        return queryResult;
    }

    @Override
    protected RestProviderSetting getRestProviderSetting() {
        // Returns the setting given to configure, or null when the no-argument constructor was
        // used and no context supplied it.
        return setting;
    }

    /**
     * 获取指定的地图中支持的投影坐标系列表。
     *
     * @param mapName
     *            指定的地图名称
     * @return 地图中支持的投影坐标系列表
     * */
    @Override
    public List<PrjCoordSys> getDynamicPrjCoordsyses(String mapName) {
        // The cache is filled by getDefaultMapParameter, so a map whose default has been fetched
        // returns the service's list from here.
        if (dynamicPrjCoordSysCache.containsKey(mapName)) {
            return dynamicPrjCoordSysCache.get(mapName);
        }
        // The fallback list holds only the default projection and is not stored; the call to
        // getDefaultMapParameter may fill the cache, so the next call can return the service's
        // list instead.
        List<PrjCoordSys> prjCoordSysArrayList = new ArrayList<>();
        prjCoordSysArrayList.add(getDefaultMapParameter(mapName).prjCoordSys);
        return prjCoordSysArrayList;
    }

    /**
     * 专题图features属性描述规则
     *
     * @return
     */
    @Override
    public List<ChartFeatureInfoSpec> getChartFeatureInfoSpecs() {
        StringBuilder urlBuilder = new StringBuilder();
        // Only the first map name is used, so an empty map list makes get(0) throw
        // IndexOutOfBoundsException.
        urlBuilder.append(serviceRootUrl).append("/maps/").append(getNames().get(0))
                .append("/chartFeatureInfoSpecs.json?");
        Request request = new Request(getMethod, urlBuilder.toString());
        ChartFeatureInfoSpec[] chartFeatureInfoSpecsArr = null;
        try {
            chartFeatureInfoSpecsArr = executeRequest(request, ChartFeatureInfoSpec[].class, true);
            ArrayList<ChartFeatureInfoSpec> chartFeatureInfoSpecs = new ArrayList<>();
            // A null decoded array yields an empty list; a request error yields null if
            // handleExeption does not throw.
            if (chartFeatureInfoSpecsArr == null) {
                return chartFeatureInfoSpecs;
            } else {
                Collections.addAll(chartFeatureInfoSpecs, chartFeatureInfoSpecsArr);
            }
            return chartFeatureInfoSpecs;
        } catch (RestRequestException e) {
            handleExeption(e);
            return null;
        } finally {
            if (request != null) {
                request.release();
            }
        }
    }

    /**
     * 专题图查询，本实现不支持，始终返回null。
     *
     * @param chartQueryParams
     *            查询参数。
     * @return null
     */
    @Override
    public QueryResult queryChart(String mapName, String[] layerNames, ChartQueryParameterSet chartQueryParams) {
        // Both queryChart overloads return null for any input and send no request.
        return null;
    }

    /**
     * 专题图查询，本实现不支持，始终返回null。
     *
     * @param chartQueryParams
     *            查询参数。
     * @param bounds
     *            查询范围。
     * @return null
     */
    @Override
    public QueryResult queryChart(String mapName, String[] layerNames, ChartQueryParameterSet chartQueryParams,
                                  Rectangle2D bounds) {
        return null;
    }

    /**
     * Fetches GET <root>/maps/<name>/layers.java with the WHENDISCONNECTED cache model; request
     * errors are only logged and give null.
     */
    protected List<Layer> getLayers(String mapName) {
        StringBuilder urlBuilder = new StringBuilder(serviceRootUrl);
        urlBuilder.append(mapsPath);
        urlBuilder.append("/").append(mapName).append(layersPath).append(".java");
        List<Layer> layers = null;
        Request request = new Request(getMethod, urlBuilder.toString());
        try {
            layers = executeRequestForList(request, Layer.class, CacheModel.WHENDISCONNECTED);
        } catch (RestRequestException e) {
            logger.error(e.getMessage());
        } finally {
            if (request != null)
                request.release();
        }
        return layers;
    }

    /**
     * Seeding the builder with "?" makes appendQueryParam skip the '&' before the first key, so
     * the result reads like "?prjCoordSys=...&noLayers=true&transparent=false".
     */
    protected String createMapParamKVPPart(MapParameter mapParam, OutputFormat outputFormat, boolean transparent) {
        StringBuilder kvp = new StringBuilder(querySeparator);
        appendMapParamKVP(kvp, mapParam, outputFormat, transparent);
        return kvp.toString();
    }

    /**
     * Guard called at the start of the map-parameter methods; it throws until configure has
     * finished successfully.
     */
    private void checkInitialized() {
        if (initialized == false)
            throw new IllegalStateException(resourceManager.getMessage(RMPResource.NOT_INITED.toString()));
    }

    /**
     * 使用RestMapProviderSetting提供的参数初始化实例
     */
    private void configure(RestMapProviderSetting setting) {
        // The setting is stored and the base class initialized before the URL is validated, so a
        // rejected URL leaves setting set but initialized false.
        this.setting = setting;
        super.init(this.setting);
        if (StringUtils.isEmpty(setting.restServiceRootURL)) {
            logger.error(message.getMessage(RMPResource.INVALID_SERVICE_URL.toString(), setting.restServiceRootURL));
            return;
        }
        String tmp = setting.restServiceRootURL.trim();
        // Trailing slashes are stripped one by one; for example " base/rest// " trims to
        // "base/rest".
        while (tmp.endsWith("/"))
            tmp = tmp.substring(0, tmp.length() - 1);
        // A URL made only of slashes becomes empty after stripping and is rejected.
        if (tmp.length() == 0) {
            logger.error(resourceManager.getMessage(RMPResource.INVALID_SERVICE_URL.toString(),
                    setting.restServiceRootURL));
            return;
        }
        this.serviceRootUrl = tmp;

        // 设置特殊字段layers的类型
        JsonConverter.FieldInfo fieldInfo = new JsonConverter.FieldInfo();
        // The decoder is told MapParameter.layers is a List of Layer, because erased generics do
        // not carry the element type at runtime.
        fieldInfo.type = List.class;
        fieldInfo.elementTypes = new Class<?>[]{Layer.class};
        jsonDecoder.addTypeRestrict(MapParameter.class, "layers", fieldInfo);
        this.initialized = true;
    }

    /**
     * Executes the given map request again as text and decodes each entry of its
     * "dynamicPrjCoordSyses" array into a PrjCoordSys.
     */
    private List<PrjCoordSys> requestDynamicPrjCoordSyses(Request request) {
        List<PrjCoordSys> prjCoordSysArrayList = new ArrayList<>();
        try {
            String name = "dynamicPrjCoordSyses";
            String result = executeRequestForText(request, CacheModel.WHENDISCONNECTED);
            JSONObject jsonObj = new JSONObject(result);
            // A response without the key yields an empty list.
            if (jsonObj.has(name)) {
                String dynamicPrjCoodSysStr = jsonObj.get(name).toString();
                JSONArray jsonArray = new JSONArray(dynamicPrjCoodSysStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String jsonStr = jsonArray.getString(i);
                    PrjCoordSys prjCoordSys = jsonDecoder.toObject(jsonStr, PrjCoordSys.class);
                    prjCoordSysArrayList.add(prjCoordSys);
                }
            }
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager.getMessage(
                    RMPResource.DECODE_RESULT_EXCEPTION.toString(), request.getResourceRef().toString()), e);
        } catch (RestRequestException e) {
            handleExeption(e);
        }
        return prjCoordSysArrayList;
    }

    /**
     * Produces <root>/maps/<encoded name>/image.<format>?<kvp>; for example format PNG gives
     * "image.png?...".
     */
    private String buildImageUrl(MapParameter mapParam, ImageOutputOption imageOutputOption) {
        String mapImageUrl = buildImageBaseUrl(mapParam.name).toString();
        String query = createMapParamKVPPart(mapParam, imageOutputOption.format, imageOutputOption.transparent);
        return mapImageUrl + "." + imageOutputOption.format.toString().toLowerCase() + query;

    }

    /**
     * Posts the highlight targets as a temporary tracking layer, requests the highlight image for
     * that layer's ID, then deletes the tracking layer.
     */
    private MapImage getHighlightImage(MapParameter mapParam) {
        MapParameter defaultMapParam = getDefaultMapParameter(mapParam.name);
        // The caller's MapParameter object itself is rectified against the default here.
        mapParam.rectify(defaultMapParam, mapParam.rectifyType);

        StringBuilder getHighLightImageUrl = buildMapUrl(mapParam.name, "highlightImage").append(".json");
        StringBuilder trackLayerUrlBuilder = buildMapUrl(mapParam.name, "trackingLayer").append(".json");

        String targets = encodeToJson(mapParam.trackingLayer.highlightTargets);
        Request postTrackLayerRequest = new Request(Method.POST, trackLayerUrlBuilder.toString(),
                new StringRepresentation(targets));

        String result = null;
        try {
            // Tracking-layer request errors go to handleExeption before the response text is
            // parsed.
            result = executeRequestForText(postTrackLayerRequest);
        } catch (RestRequestException e) {
            handleExeption(e);
        } finally {
            if (postTrackLayerRequest != null) {
                postTrackLayerRequest.release();
            }
        }
        String newResourceID = null;
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(result);
            // A false "succeed" throws IllegalArgumentException carrying the service's errorMsg;
            // malformed JSON is rethrown as IllegalArgumentException too.
            if (jsonObj.getBoolean("succeed")) {
                newResourceID = jsonObj.getString("newResourceID");
            } else {
                JSONObject errorObj = (JSONObject) jsonObj.get("error");
                String errorMsg = errorObj.getString("errorMsg");
                throw new IllegalArgumentException(errorMsg);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        MapImage mapImage = null;
        String kvpString = "";
        // Center, scale and size are appended raw, not URL-encoded; a center of (100.5, 30) is
        // written as center={"x":100.5 ,"y":30.0}.
        kvpString += "?&highlightTargetSetID=" + newResourceID;
        kvpString += "&center=" + String.format("{\"x\":%s ,\"y\":%s}", mapParam.viewBounds.center().x, mapParam.viewBounds
                .center().y);
        kvpString += "&scale=" + mapParam.scale;
        kvpString += "&width=" + mapParam.viewer.getWidth();
        kvpString += "&height=" + mapParam.viewer.getHeight();

        // The projection is sent only when it has a positive EPSG code.
        if (mapParam.prjCoordSys.epsgCode > 0) {
            kvpString += "&prjCoordSys=" + String.format("{\"epsgCode\":%d}", mapParam.prjCoordSys.epsgCode);
        }

        getHighLightImageUrl.append(kvpString);

        mapImage = requestMapImage(getHighLightImageUrl.toString(), mapParam);

        // The delete uses both the DELETE method and the _method=DELETE query flag; it runs even
        // when the image request failed, and its own failure is only logged.
        StringBuilder delTracklayerUrl = buildMapUrl(mapParam.name, "trackingLayer").append(
                String.format("/%s", newResourceID)).append("?_method=DELETE");
        Request delTrackLayerRequest = new Request(Method.DELETE, delTracklayerUrl.toString());

        try {
            executeRequestForText(delTrackLayerRequest);
        } catch (RestRequestException e) {
            logger.error(e.getMessage());
        } finally {
            if (delTrackLayerRequest != null) {
                delTrackLayerRequest.release();
            }
        }
        return mapImage;
    }

    /**
     * A null decode result still yields a MapImage carrying the request URL and parameter; a
     * request error is logged and gives null.
     */
    private MapImage requestMapImage(String getHighLightImageUrl, MapParameter mapParam) {
        Request imageRequst = new Request(getMethod, getHighLightImageUrl);
        MapImage mapImage = null;
        try {
            mapImage = executeRequest(imageRequst, MapImage.class, true);
            if (mapImage == null) {
                mapImage = new MapImage();
                mapImage.imageUrl = getHighLightImageUrl;
                mapImage.mapParam = mapParam;
            }
        } catch (RestRequestException e) {
            logger.error(e.getMessage());
        } finally {
            if (imageRequst != null) {
                imageRequst.release();
            }
        }
        return mapImage;
    }

    /**
     * Returns an empty array rather than null when the request fails, so callers can test for
     * empty data.
     */
    private byte[] fetchImageBytes(String imageUrl) {
        Request request = null;

        try {
            request = new Request(Method.GET, imageUrl);
            return executeRequestForByteArray(request, true);
        } catch (RestRequestException e) {
            logger.error(e.getMessage());
        } finally {
            if (request != null) {
                request.release();
            }
        }

        return new byte[0];
    }

    /**
     * Rectangle2D and Rectangle are written corner by corner under their own key names, while
     * other objects go through jsonConverter; null input or blank output gives null.
     */
    private String encodeToJson(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            Object results = null;
            if (obj instanceof Rectangle2D) {
                Rectangle2D rect = (Rectangle2D) obj;
                JSONObject rectJson = new JSONObject();
                JSONObject leftBottom = (JSONObject) jsonConverter.toFormatedObject(rect.leftBottom);
                JSONObject rightTop = (JSONObject) jsonConverter.toFormatedObject(rect.rightTop);
                rectJson.put("leftBottom", leftBottom);
                rectJson.put("rightTop", rightTop);
                results = rectJson;
            } else if (obj instanceof Rectangle) {
                Rectangle rect = (Rectangle) obj;
                JSONObject rectJson = new JSONObject();
                JSONObject leftTop = (JSONObject) jsonConverter.toFormatedObject(rect.leftTop);
                JSONObject rightBottom = (JSONObject) jsonConverter.toFormatedObject(rect.rightBottom);
                rectJson.put("leftTop", leftTop);
                rectJson.put("rightBottom", rightBottom);
                results = rectJson;
            } else {
                results = jsonConverter.toFormatedObject(obj);
            }
            String str = results.toString();
            return str == null || str.trim().length() == 0 ? null : str;
        } catch (Exception e) {
            throw new ServiceRuntimeException(resourceManager.getMessage(
                    RMPResource.ENCODE_EXCEPTION.toString(), obj.toString()), e);
        }
    }

    /**
     * Scans the public fields of MapParameter by reflection and appends those named in the list
     * below whose value differs from the server default, then adds the view, layer, format and
     * fixed flags.
     */
    private void appendMapParamKVP(StringBuilder appendTo, MapParameter mapParam, OutputFormat outputFormat, boolean transparent) {
        // 根据除去默认值的MapParameter来拼接
        Field[] mapParamFields = MapParameter.class.getFields();
        // Only these field names are considered in the loop; all other public fields are handled
        // explicitly below or not sent.
        String[] defaultParam = new String[]{"viewer", "customParams", "rectifyType", "clipRegion",
                "customEntireBounds", "colorMode", "cacheEnabled", "clipRegionEnabled", "customEntireBoundsEnabled",
                "angle", "antialias", "markerAngleFixed", "dynamicProjection", "maxVisibleTextSize",
                "maxVisibleVertex", "minVisibleTextSize", "overlapDisplayed", "paintBackground", "textAngleFixed",
                "textOrientationFixed", "prjCoordSys"};
        MapParameter defaultMapParam = getDefaultMapParameter(mapParam.name);
        List<String> defualtParamList = Arrays.asList(defaultParam);
        for (Field field : mapParamFields) {
            String fieldName = field.getName();
            if (defualtParamList.contains(fieldName)) {
                Class<?> fieldType = field.getType();
                String value = null;
                try {
                    Object fieldValue = field.get(mapParam);
                    Object defaultFieldValue = field.get(defaultMapParam);
                    // A primitive value that differs from the default is sent through toString;
                    // for object values encodeToJson yields null on null or blank, and the field
                    // is then skipped.
                    if (fieldValue == null || !fieldValue.equals(defaultFieldValue)) {
                        if (fieldType.isPrimitive()) {
                            value = fieldValue.toString();
                        } else {
                            value = encodeToJson(fieldValue);
                            if (value == null) {
                                continue;
                            }
                        }
                        appendQueryParam(appendTo, fieldName, value);
                    }
                } catch (IllegalArgumentException e1) {
                    continue;
                } catch (IllegalAccessException e) {
                    continue;
                }
            }
        }
        String mapName = mapParam.name;

        if (defaultMapParam == null) {
            throw new ServiceRuntimeException(resourceManager.getMessage(
                    RMPResource.MAP_NAME_NOT_EXIST.toString(), mapName));
        }

        // The background style is sent only when set and different from the default.
        if (mapParam.backgroundStyle != null && !defaultMapParam.backgroundStyle.equals(mapParam.backgroundStyle)) {
            appendQueryParam(appendTo, "backgroundStyle", encodeToJson(mapParam.backgroundStyle));
        }

        appendQueryParam(appendTo, "prjCoordSys", encodeToJson(mapParam.prjCoordSys));

        // Rectify type selects the view parameters: BYVIEWBOUNDS sends viewBounds,
        // BYCENTERANDMAPSCALE sends center and scale, and any other type sends neither.
        if (RectifyType.BYVIEWBOUNDS.equals(mapParam.rectifyType)) {
            appendQueryParam(appendTo, "viewBounds", encodeToJson(mapParam.viewBounds));
        } else if (RectifyType.BYCENTERANDMAPSCALE.equals(mapParam.rectifyType)) {
            appendQueryParam(appendTo, "center", encodeToJson(mapParam.center));
            appendQueryParam(appendTo, "scale", encodeToJson(mapParam.scale));
        }

        // mapParam.layers is cast to ArrayList, so it must be one here; layersID is sent only when
        // the layers differ from the default.
        if (!isLayersSameAsDefault((ArrayList) mapParam.layers, mapParam.name)) {
            appendQueryParam(appendTo, "layersID", buildLayersIdParam(mapParam));
        }

        // BINARY and DEFAULT formats send no imageFormat parameter.
        if (outputFormat != null && !outputFormat.equals(OutputFormat.BINARY) && !outputFormat.equals(OutputFormat.DEFAULT)) {
            appendQueryParam(appendTo, "imageFormat", outputFormat.name());
        }
        // noLayers=true and the transparent flag are appended on every call that reaches this
        // point.
        appendQueryParam(appendTo, "noLayers", "true");

        appendQueryParam(appendTo, "transparent", String.valueOf(transparent));
    }

    /**
     * Layers match only with equal size and equal entries at each position, so [A,B] against [B,A]
     * counts as different; a null entry at the same index in both lists counts as equal.
     */
    private boolean isLayersSameAsDefault(List<Layer> newLayers, String mapName) {
        if (newLayers == null) {
            throw new ServiceRuntimeException(resourceManager.getMessage(
                    RMPResource.LAYERSNULL.toString()));
        }

        // The cached default is used directly, and the service is asked only on a miss.
        MapParameter defaultParam = defaultMapParameterCache.get(mapName);
        if (defaultParam == null) {
            defaultParam = getDefaultMapParameter(mapName);
            if (defaultParam == null) {
                throw new ServiceRuntimeException(resourceManager.getMessage(
                        RMPResource.MAP_NOTEXIST.toString(), mapNameKey));
            }
        }
        List<Layer> defaultLayers = defaultParam.layers;
        if (defaultLayers.size() != newLayers.size()) {
            return false;
        }

        boolean isSame = true;
        for (int i = 0; i < defaultLayers.size(); i++) {
            Layer defaultLayer = defaultLayers.get(i);
            Layer newLayer = newLayers.get(i);
            if (defaultLayer != null || newLayer != null) {
                if (defaultLayer == null || newLayer == null) {
                    isSame = false;
                    break;
                }

                if (!defaultLayer.equals(newLayer)) {
                    isSame = false;
                    break;
                }
            }
        }

        return isSame;
    }

    /**
     * Builds "[index:sub,sub,...]" from default-layer indices. Example: layers matching defaults 0
     * and 2, where layer 2 has visible sublayers matching default sublayers 1 and 3, give
     * "[0:,2:1,3]".
     */
    private String buildLayersIdParam(MapParameter mapParam) {
        if (mapParam.layers == null) {
            return "";
        }
        MapParameter defaultMapParam = getDefaultMapParameter(mapParam.name);
        StringBuilder builder = new StringBuilder();
        int ownIndex = -1;
        for (Layer layer : mapParam.layers) {
            // Layers are matched to the default list by name; layers absent from the default are
            // left out.
            int index = indexOfLayer(layer, defaultMapParam.layers);
            if (index < 0) {
                continue;
            }

            if (builder.length() != 0) {
                builder.append(",");
            }
            builder.append(index).append(":");
            ownIndex = index;
            // A layer with no sublayer list contributes only its "index:" part.
            if (layer.subLayers == null) {
                continue;
            }
            StringBuilder subBuilder = new StringBuilder();
            for (int i = 0; i < layer.subLayers.size(); i++) {
                // Only visible sublayers are listed, by their index inside the matching default
                // layer's sublayers.
                if (layer.subLayers.get(i).visible) {
                    int subIndex = indexOfLayerInCollection(layer.subLayers.get(i),
                            defaultMapParam.layers.get(ownIndex).subLayers);
                    if (subIndex >= 0) {
                        if (subBuilder.length() != 0) {
                            subBuilder.append(",");
                        }
                        subBuilder.append(subIndex);
                    }
                }
            }
            builder.append(subBuilder.toString());
        }

        return "[" + builder.toString() + "]";
    }

    /**
     * Returns the index of the first layer with the same name, or -1 when either argument is null
     * or nothing matches.
     */
    private int indexOfLayer(Layer layer, List<Layer> layers) {
        if (layer == null || layers == null) {
            return -1;
        }
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).name.equals(layer.name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches by name, or for two UGCLayers by equality with the names ignored; such a match
     * renames the given layer to the default's name as a side effect.
     */
    private int indexOfLayerInCollection(Layer layer, LayerCollection layers) {
        if (layer == null || layers == null)
            return -1;

        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).name.equals(layer.name)) {
                return i;
            }

            if (layer instanceof UGCLayer && layers.get(i) instanceof UGCLayer) {
                // The candidate is rebuilt with the query layer's name so that equals compares
                // everything except the name.
                UGCLayer ugcLayer = new UGCLayer((UGCLayer) layers.get(i));
                ugcLayer.name = layer.name;

                if (ugcLayer.equals(layer)) {
                    layer.name = layers.get(i).name;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Adds '?' to an empty builder, otherwise '&' unless the last character is '?', then appends
     * the URL-encoded key and value. Example: "?" plus (transparent,true) gives
     * "?transparent=true".
     */
    private StringBuilder appendQueryParam(StringBuilder urlBuilder, String key, String value) {
        if (urlBuilder.length() == 0) {
            urlBuilder.append('?');
        } else {
            if (urlBuilder.charAt(urlBuilder.length() - 1) != '?') {
                urlBuilder.append('&');
            }
        }
        try {
            key = URLEncoder.encode(key, utf8Charset);
            urlBuilder.append(key);
        } catch (UnsupportedEncodingException e) {
            urlBuilder.append(key);
        }
        urlBuilder.append('=');
        try {
            value = URLEncoder.encode(value, utf8Charset);
            urlBuilder.append(value);
        } catch (UnsupportedEncodingException e) {
            urlBuilder.append(value);
        }
        return urlBuilder;
    }

    private StringBuilder buildImageBaseUrl(String mapName) {
        return buildMapUrl(mapName, "image");
    }

    /**
     * The map name is URL-encoded, so "World Map" becomes "World+Map"; on an encoding error the
     * raw name is used.
     */
    private StringBuilder buildMapUrl(String mapName, String function) {
        try {
            mapName = URLEncoder.encode(mapName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            logger.warn("encoding utf-8 is not supported");
        }
        return new StringBuilder(serviceRootUrl).append(mapsPathPrefix).append(mapName).append('/').append(function);
    }

    /**
     * Throws on null and works on a new ImageOutputOption, filling in back color (255, 255, 255)
     * and PNG when the back color or the format is missing or DEFAULT.
     */
    private ImageOutputOption normalizeOutputOption(ImageOutputOption imageOutputOption) {
        if (imageOutputOption == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RMPResource.NULL_MAPPARAMETER.toString()));
        }

        imageOutputOption = new ImageOutputOption(imageOutputOption);

        if (imageOutputOption.backColor == null) {
            imageOutputOption.backColor = new Color(255, 255, 255);
        }

        if (imageOutputOption.format == null || OutputFormat.DEFAULT.equals(imageOutputOption.format)) {
            imageOutputOption.format = OutputFormat.PNG;
        }

        return imageOutputOption;
    }

    /**
     * Null parameters, unknown map names and a missing or invalid viewer all raise
     * IllegalArgumentException; the viewer case reuses the map-name message.
     */
    private MapParameter checkMapParameter(MapParameter mapParam) {
        if (mapParam == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(RMPResource.NULL_MAPPARAMETER.toString()));
        }
        if (!getNames().contains(mapParam.name)) {
            throw new IllegalArgumentException(resourceManager.getMessage(
                    RMPResource.MAP_NAME_NOT_EXIST.toString(), mapParam.name));
        }
        if (mapParam.viewer == null || !mapParam.viewer.isValid()) {
            throw new IllegalArgumentException(resourceManager.getMessage(
                    RMPResource.MAP_NAME_NOT_EXIST.toString(), mapParam.name));
        }
        // Missing layers are fetched from the service and written onto the argument before a new
        // MapParameter is built from it.
        if (mapParam.layers == null) {
            mapParam.layers = getLayers(mapParam.name);
        }
        return new MapParameter(mapParam);
    }

    /**
     * Request errors are logged and give null instead of an Overview.
     */
    private Overview requestOverview(String url) {
        Request request = new Request(getMethod, url);

        Overview overview = null;
        try {
            overview = executeRequest(request, Overview.class, true);
        } catch (RestRequestException e) {
            logger.error(e.getMessage());
        } finally {
            if (request != null) {
                request.release();
            }
        }
        return overview;
    }

    /**
     * Unlike buildMapUrl, the map name is appended here without URL encoding.
     */
    private StringBuilder buildOverviewUrl(String mapName) {
        return new StringBuilder(serviceRootUrl).append(mapsPath).append('/').append(mapName)
                .append('/').append("overview");
    }

    /**
     * Lists child resources at <root>/maps.json and keeps each one's name.
     */
    private List<String> requestMapNames() {
        List<String> names = new ArrayList<>();
        StringBuilder urlBuilder = new StringBuilder(serviceRootUrl);
        urlBuilder.append(mapsPath);
        urlBuilder.append(".json");
        List<ChildResourceInfo> mapNames;
        Request request = new Request(getMethod, urlBuilder.toString());
        try {
            mapNames = executeRequestForList(request, ChildResourceInfo.class, CacheModel.WHENDISCONNECTED);
            if (mapNames == null) {
                return names;
            }
            for (ChildResourceInfo childResourceInfo : mapNames) {
                names.add(childResourceInfo.name);
            }
        } catch (RestRequestException e) {
            // Request errors are logged, and since names are added only after a successful decode,
            // an empty list is returned.
            logger.error(e.getMessage());
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException caused by a bad URI yields an empty list, while any
            // other cause is rethrown.
            if (e.getCause() instanceof URISyntaxException) {
                return names;
            } else {
                throw e;
            }
        } finally {
            if (request != null) {
                request.release();
            }
        }
        return names;
    }

    /**
     * Ensures the output site ends with "/" and turns backslashes into slashes so a path such as
     * "resources\m\T\_42.png" becomes "resources/m/T/_42.png" before encoding.
     */
    private String toOutputUrl(String pathStyleString) {
        String outputSite = setting.getOutputSite();
        if (!outputSite.endsWith("/")) {
            outputSite += "/";
        }
        pathStyleString = pathStyleString.replaceAll("\\\\", "/");
        String encodeName = Tool.encodeURLWithUTF8(pathStyleString);
        return outputSite + encodeName;
    }

    /**
     * Canonical paths resolve ".." segments, and the appended separator keeps a sibling such as
     * "resources2" from matching "resources"; the base folder itself and any IOException count as
     * outside.
     */
    private static boolean isInsideFolder(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The name hash is style.hashCode() plus the hash of ",<width>,<height>", e.g. ",16,16" for a
     * 16 by 16 symbol; int addition wraps on overflow, and equal sums share a file name.
     */
    private String buildResourceFilePath(String mapName, ResourceParameter resourceParameter) {
        Style style = resourceParameter.style;
        int width = resourceParameter.width;
        int height = resourceParameter.height;
        ResourceType resourceType = resourceParameter.type;
        String format = resourceParameter.outputOption.format.name();
        StringBuilder cacheNamePatternBuilder = new StringBuilder();
        cacheNamePatternBuilder.append(resourcesPath);
        cacheNamePatternBuilder.append(File.separator);
        int hashCode = 0;
        // A non-blank map name inside the parameter takes precedence over the method's mapName
        // argument.
        if (StringUtils.isNotBlank(resourceParameter.mapName)) {
            cacheNamePatternBuilder.append(resourceParameter.mapName);
        } else {
            cacheNamePatternBuilder.append(mapName);
        }
        cacheNamePatternBuilder.append(File.separator);
        cacheNamePatternBuilder.append(resourceType.name());
        cacheNamePatternBuilder.append(File.separator);

        hashCode += style.hashCode();
        StringBuilder sizePart = new StringBuilder();
        sizePart.append(",").append(width).append(",").append(height);
        hashCode += sizePart.toString().hashCode();

        cacheNamePatternBuilder.append("_").append(hashCode);
        cacheNamePatternBuilder.append(".").append(format.toLowerCase());
        return cacheNamePatternBuilder.toString();
    }

    /**
     * Sends GET <root>/maps/<name>/symbol.json with resource type, style JSON, size and
     * transparency, and returns the resourceImageUrl field of the response.
     */
    private String requestResourceImageUrl(String mapName, ResourceParameter resourceParameter) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(serviceRootUrl).append("/maps/").append(mapName).append("/symbol.json?");

        urlBuilder.append("resourceType=").append(urlEncode(resourceParameter.type.toString()));

        Representation styleRepre = jsonEncoder.toRepresentation(MediaType.APPLICATION_JSON, resourceParameter.style);
        try {
            urlBuilder.append("&style=").append(urlEncode(styleRepre.getText()));
        } catch (IOException e) {
            logger.warn(resourceManager.getMessage("RestMapProvider.IOException"), e);
        }

        urlBuilder.append("&picWidth=").append(resourceParameter.width);
        urlBuilder.append("&&picHeight=").append(resourceParameter.height);
        urlBuilder.append("&transparent=").append(resourceParameter.outputOption.transparent);

        Request request = new Request(getMethod, urlBuilder.toString());

        String resourceImageUrl = null;
        try {
            String result = executeRequestForText(request);
            JSONObject jsonObj = new JSONObject(result);
            // A response without "succeed" counts as success; an explicit false throws
            // IllegalArgumentException with the service's errorMsg.
            if (!jsonObj.optBoolean("succeed", true)) {
                JSONObject errorObj = (JSONObject) jsonObj.get("error");
                String errorMsg = errorObj.getString("errorMsg");
                throw new IllegalArgumentException(errorMsg);
            } else {
                resourceImageUrl = jsonObj.getString("resourceImageUrl");
            }
        } catch (RestRequestException e) {
            // Request errors go to handleExeption; if that returns, null is returned as the URL.
            handleExeption(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } finally {
            if (request != null) {
                request.release();
            }
        }
        return resourceImageUrl;
    }

    /**
     * Falls back to the unencoded string when UTF-8 encoding is reported unsupported.
     */
    private String urlEncode(String string) {
        try {
            return URLEncoder.encode(string, "utf-8");
        } catch (UnsupportedEncodingException e) {
            logger.warn("encoding utf-8 is not supported");
            return string;
        }
    }

    /**
     * A non-null spatial mode sends a spatial query without distance; a null mode sends a distance
     * query with the given distance.
     */
    private QueryResult executeGeometryQuery(String mapName, Geometry geometry, SpatialQueryMode spatialQueryMode,
                                             double distance, QueryParameterSet queryParamSet) {
        checkParameterNull(mapName, mapNameKey);
        checkParameterNull(geometry, geometryKey);
        checkParameterNull(queryParamSet, queryParameterSetKey);

        String getUrl = new StringBuilder().append(serviceRootUrl).append(mapsPathPrefix).append(mapName)
                .append(queryResultsPath).append(".java").append(querySeparator)
                .append("returnContent").append(trueParamValue).toString();

        Request geometryQueryRequest = new Request(Method.POST, getUrl);

        JSONObject jsonObject = new JSONObject();
        try {
            if (spatialQueryMode != null) {
                jsonObject.put("spatialQueryMode", spatialQueryMode);
                jsonObject.put(queryModeKey, QueryMode.SpatialQuery);
            } else {
                jsonObject.put("distance", distance);
                jsonObject.put(queryModeKey, QueryMode.DistanceQuery);
            }
            jsonObject.put(queryParametersKey, jsonConverter.toFormatedObject(queryParamSet));
            jsonObject.put("geometry", jsonConverter.toFormatedObject(geometry));
        } catch (JSONException e) {
            logger.error(e.getMessage());
            return null;
        }
        geometryQueryRequest.setEntity(new JsonRepresentation(jsonObject));

        QueryResult queryResult = null;
        try {
            queryResult = executeRequest(geometryQueryRequest, QueryResult.class);
        } catch (RestRequestException e) {
            // Error code 1001 is logged and gives null; other codes go to handleExeption.
            if (e.code == 1001) {
                logger.error(e.getMessage());
                return null;
            } else {
                handleExeption(e);
            }
        } finally {
            if (geometryQueryRequest != null) {
                geometryQueryRequest.release();
            }
        }
        return queryResult;
    }

    /**
     * Looks for an earlier rendered file at the path derived by ImageCacheHelperImpl and returns
     * null when it is absent, so the caller renders instead.
     */
    private MapImage getCachedImage(MapParameter mapParam, ImageOutputOption imageOutputOption) {
        ImageCacheHelper tool = new ImageCacheHelperImpl(setting.getOutputPath(),
                setting.getOutputSite());
        String imagePath = tool.getImageFileName(mapParam, imageOutputOption);
        File file = new File(imagePath);
        if (file.exists()) {
            MapImage mapImage = new MapImage();
            mapImage.mapParam = mapParam;
            // A null return type is treated as URL, which gives the public URL of the cached file.
            ReturnType type = ReturnType.URL;
            if (mapParam.returnType != null) {
                type = mapParam.returnType;
            }
            if (ReturnType.URL.equals(type)) {
                mapImage.imageUrl = tool.pathToUrl(file.getPath());
            }
            if (ReturnType.BINARY.equals(type)) {
                // Read failures are logged and the MapImage is still returned, with that field
                // left empty.
                try {
                    mapImage.imageData = FileUtils.readFileToByteArray(file);
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
            if (ReturnType.BUFFEREDIMAGE.equals(type)) {
                try {
                    mapImage.image = TileTool.getBufferedImageFromBytes(FileUtils.readFileToByteArray(file));
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
            // FILEURI returns the absolute local file path in imageUrl rather than a web URL.
            if (ReturnType.FILEURI.equals(type)) {
                mapImage.imageUrl = file.getAbsolutePath();
            }
            return mapImage;
        }
        return null;
    }

    /**
     * 判断当前Provider是否支持指定的地图能力，本实现始终返回true
     *
     * @param mapName
     *            指定地图的名字
     * @param cap
     *            指定的地图能力
     */
    @Override
    public boolean support(String mapName, MapCapability cap) {
        // Reports support for any map and capability without consulting the service.
        return true;
    }
}
