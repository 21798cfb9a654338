/*
 * Fetches 3D scene, layer and tile data from a remote REST service and returns it through the
 * RealspaceProvider interface. Every request URL starts with serviceRoot, which applySetting
 * derives from the setting, so a constructor with a setting or setProviderContext has to run
 * before any data call. Scene names, per-scene SceneInfo and the data info list are cached in
 * instance fields after the first successful fetch. For scene info, layer and layer-setting JSON
 * is turned into concrete types by matchesJsonFields, which picks the first class whose public
 * fields and bean properties exactly match the object's keys. Tile content and configs come back
 * as raw bytes.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.commontypes.CompressType;
import com.torrerio.services.components.commontypes.DataFindType;
import com.torrerio.services.components.commontypes.Layer3D;
import com.torrerio.services.components.commontypes.Layer3DDataset;
import com.torrerio.services.components.commontypes.Layer3DMap;
import com.torrerio.services.components.commontypes.Layer3DSetting;
import com.torrerio.services.components.commontypes.Layer3DSettingGrid;
import com.torrerio.services.components.commontypes.Layer3DSettingImage;
import com.torrerio.services.components.commontypes.Layer3DSettingVector;
import com.torrerio.services.components.commontypes.Layer3DVectorFile;
import com.torrerio.services.components.commontypes.OfflineDataInfo;
import com.torrerio.services.components.commontypes.Output3DDataToMemoryParam;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.RealspaceDataInfo;
import com.torrerio.services.components.commontypes.RealspaceDataParam;
import com.torrerio.services.components.commontypes.RealspaceDataResult;
import com.torrerio.services.components.commontypes.RealspaceException;
import com.torrerio.services.components.commontypes.RealspaceTilesRevisionInfo;
import com.torrerio.services.components.commontypes.SceneInfo;
import com.torrerio.services.components.commontypes.TerrainLayer;
import com.torrerio.services.components.spi.ProviderContext;
import com.torrerio.services.components.spi.ProviderContextAware;
import com.torrerio.services.components.spi.RealspaceProvider;
import com.torrerio.services.components.spi.RestProviderSetting;
import com.torrerio.services.components.spi.ServiceRuntimeException;
import com.torrerio.services.rest.decoders.JsonDecoder;
import com.torrerio.services.util.ResourceManager;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Request;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public class RestRealspaceProvider extends RestProviderBase implements ProviderContextAware, RealspaceProvider {

	/**
	 * Configured root URL with trailing slashes removed; it stays "" when the setting's URL is
	 * blank or made only of slashes.
	 */
	private String serviceRoot = "";
	/**
	 * An empty list counts as not loaded, so getSceneNames requests again after a failed fetch
	 * that returned an empty list.
	 */
	private List<String> sceneNames = null;
	/**
	 * Holds the SceneInfo fetched for each scene name; getSceneInfo hands out copies made by the
	 * SceneInfo copy constructor, never the cached instance.
	 */
	private Map<String, SceneInfo> sceneInfoCache = Collections.synchronizedMap(new HashMap<String, SceneInfo>());

	/**
	 * Filled once by getDataInfos and returned as-is on later calls, with no refresh.
	 */
	private List<RealspaceDataInfo> dataInfoList = null;

	private static final JsonDecoder jsonDecoder = new JsonDecoder();

	private static ResourceManager resourceManager = new ResourceManager("com.torrerio.services.providers.RRPResource");
	private static LocLoggerFactory locLoggerFactory = new LocLoggerFactory(resourceManager);
	private static LocLogger logger = locLoggerFactory.getLocLogger(RestRealspaceProvider.class);

	private RestRealspaceProviderSetting setting = null;

	public RestRealspaceProvider() {
	}

	public RestRealspaceProvider(RestRealspaceProviderSetting setting) {
		this.applySetting(setting);
	}

	@Override
	public void setProviderContext(ProviderContext context) {
		this.applySetting(context.getConfig(RestRealspaceProviderSetting.class));
	}

	private void applySetting(RestRealspaceProviderSetting setting) {
		this.setting = setting;
		super.init(this.setting);
		if (setting.restServiceRootURL != null && setting.restServiceRootURL.trim().length() != 0) {
			String url = setting.restServiceRootURL.trim();
			while (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
			if (url.length() == 0) {
				logger.error(resourceManager.getMessage("INVALID_SERVICE_URL"));
				return;
			}
			this.serviceRoot = url;
		} else {
			logger.error(resourceManager.getMessage("INVALID_SERVICE_URL"));
		}
	}

	@Override
	public List<String> getSceneNames() throws RealspaceException {
		if (this.sceneNames == null || this.sceneNames.isEmpty()) {
			this.sceneNames = requestSceneNames();
		}
		return this.sceneNames;
	}

	/**
	 * Expects a JSON array of objects that each carry a "name" key. A request failure or a JSON
	 * error at any element returns a new empty list, so names read before the bad element are
	 * discarded.
	 */
	private List<String> requestSceneNames() {
		String url = String.format("%s/realspace/scenes.json", this.serviceRoot);
		Request request = new Request(Method.GET, url);

		List<String> names = new ArrayList<String>();

		try {
			String string = this.executeRequestForText(request, CacheModel.WHENDISCONNECTED);
			JSONArray jsonArray = new JSONArray(string);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				names.add(jsonObject.getString("name"));
			}
		} catch (RestRequestException e) {
			logger.error(e.getMessage());
			return new ArrayList<String>();
		} catch (JSONException e) {
			logger.error(resourceManager.getMessage("REQUEST_JSON_EXCEPTION", url));
			return new ArrayList<String>();
		}
		return names;
	}

	@Override
	public SceneInfo getSceneInfo(String sceneName) throws RealspaceException {
		if (this.sceneInfoCache.containsKey(sceneName)) {
			return new SceneInfo(this.sceneInfoCache.get(sceneName));
		} 
		SceneInfo sceneInfo = requestSceneInfo(sceneName);
		synchronized (sceneInfoCache) {
			if (!this.sceneInfoCache.containsKey(sceneName) && sceneInfo != null) {
				this.sceneInfoCache.put(sceneName, sceneInfo);
			}
		}
		if (this.sceneInfoCache.containsKey(sceneName)) {
			return new SceneInfo(this.sceneInfoCache.get(sceneName));
		}
		return null;
	}

	/**
	 * The full scene JSON is decoded into SceneInfo, then its layers are replaced by the typed
	 * list from parseLayers, and a second GET for the .xml form fills xml. A JSON error becomes
	 * ServiceRuntimeException; request failures go to handleExeption, and if that returns,
	 * whatever sceneInfo holds at that point is returned.
	 */
	private SceneInfo requestSceneInfo(String sceneName) {
		String url = String.format("%s/realspace/scenes/%s.json", this.serviceRoot, encode(sceneName));
		Request request = new Request(Method.GET, url);
		SceneInfo sceneInfo = null;
		try {
			String json = this.executeRequestForText(request, CacheModel.WHENDISCONNECTED);
			sceneInfo = jsonDecoder.toObject(json, SceneInfo.class);
			JSONObject object = new JSONObject(json);
			JSONArray array = object.getJSONArray("layers");
			List<Layer3D> layers = parseLayers(array);
			sceneInfo.layers = layers;

			String xmlUrl = String.format("%s/realspace/scenes/%s.xml", this.serviceRoot, encode(sceneName));
			Request xmlRequest = new Request(Method.GET, xmlUrl);
			String xml = this.executeRequestForText(xmlRequest, CacheModel.WHENDISCONNECTED);
			sceneInfo.xml = xml;
		} catch (JSONException e) {
			throw new ServiceRuntimeException(resourceManager.getMessage("REQUEST_SCENEINFO_JSON_EXCEPTION", sceneName),
					e);
		} catch (RestRequestException e) {
			handleExeption(e);
		}
		return sceneInfo;
	}

	/**
	 * The checks run in a fixed order: dataset, vector file, map, terrain, and then the base
	 * Layer3D as a catch-all. Because matching requires exactly the same key set, an object lands
	 * in a subclass only if its keys match that class completely. An element that throws
	 * JSONException is logged and left out of the list.
	 */
	private List<Layer3D> parseLayers(JSONArray array) {
		List<Layer3D> layers = new ArrayList<Layer3D>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject object = array.getJSONObject(i);

					if (matchesJsonFields(object, Layer3DDataset.class)) {
						Layer3DDataset dataset = jsonDecoder.toObject(object.toString(), Layer3DDataset.class);
						// The decoded setting is replaced by a typed subclass unless its value
						// reads as the text "null". A JSONException raised here drops the whole
						// layer through the catch below.
						if (!object.getString("layer3DSetting").equals("null")) {
							dataset.layer3DSetting = parseLayerSetting(object.getJSONObject("layer3DSetting"));
						}
						layers.add(dataset);
					} else if (matchesJsonFields(object, Layer3DVectorFile.class)) {
						layers.add(jsonDecoder.toObject(object.toString(), Layer3DVectorFile.class));
					} else if (matchesJsonFields(object, Layer3DMap.class)) {
						layers.add(jsonDecoder.toObject(object.toString(), Layer3DMap.class));
					} else if (matchesJsonFields(object, TerrainLayer.class)) {
						layers.add(jsonDecoder.toObject(object.toString(), TerrainLayer.class));
					} else {
						// 非dataset、file、map、terrainlayer的所有layer实现Layer3D标准接口，转换为Layer3D
						layers.add(jsonDecoder.toObject(object.toString(), Layer3D.class));
					}
				} catch (JSONException e) {
					logger.error(e.getMessage());
				}
			}
		}
		return layers;
	}

	/**
	 * Uses the same exact key-set matching as parseLayers, trying image, then grid, then vector,
	 * and otherwise falling back to the base Layer3DSetting.
	 */
	private Layer3DSetting parseLayerSetting(JSONObject setting) throws JSONException {
		if (setting == null) {
			return null;
		}
		// 影像
		if (matchesJsonFields(setting, Layer3DSettingImage.class)) {
			return jsonDecoder.toObject(setting.toString(), Layer3DSettingImage.class);
		}// 栅格
		else if (matchesJsonFields(setting, Layer3DSettingGrid.class)) {
			return jsonDecoder.toObject(setting.toString(), Layer3DSettingGrid.class);
		}// 矢量
		else if (matchesJsonFields(setting, Layer3DSettingVector.class)) {
			return jsonDecoder.toObject(setting.toString(), Layer3DSettingVector.class);
		}// 通用、模型、其他
		return jsonDecoder.toObject(setting.toString(), Layer3DSetting.class);
	}

	/**
	 * Builds root/realspace/datas/{dataName}/data plus a lookup part and a query, then GETs the
	 * bytes. Example: FINDBYINDEX with yIndex 3, xIndex 5, extension "s3m" and level 2 gives
	 * ".../data/index/3/5.s3m?level=2"; y comes before x in the path. Any other find type, and any
	 * request failure, returns null.
	 */
	private RealspaceDataResult buildDataResult(RealspaceDataParam dataParam, String sceneName, String layerName) {
		StringBuilder builder = new StringBuilder();
		builder.append(this.serviceRoot + "/realspace/datas/" + dataParam.dataName + "/data");
		RealspaceDataResult realspaceDataResult = new RealspaceDataResult();
		realspaceDataResult.dataParam = dataParam;
		List<String> parameters = new ArrayList<String>();

		if (DataFindType.FINDBYINDEX.equals(dataParam.dataFindType)) {
			builder.append(String.format("/index/%d/%d.%s", dataParam.yIndex, dataParam.xIndex, dataParam.fileExtension));
			// A negative level leaves the level parameter out.
			if (dataParam.level >= 0) {
				parameters.add("level=" + String.valueOf(dataParam.level));
			}
			if (StringUtils.isNotEmpty(sceneName) && StringUtils.isNotEmpty(layerName)) {
				// Both names must be non-empty; the pair is stored as one entry that already holds
				// its own '&'.
				parameters.add(String.format("sceneName=%s&layerName=%s", encode(sceneName), encode(layerName)));
			}

            if (dataParam.scale > 0) {
                parameters.add("scale=" + String.valueOf(dataParam.scale));
            }
            if (StringUtils.isNotBlank(dataParam.dataVersion)) {
                parameters.add("dataVersion=" + String.valueOf(dataParam.dataVersion));
            }
        } else if (DataFindType.FINDBYPATH.equals(dataParam.dataFindType)) {
			builder.append(String.format("/path/%s", dataParam.relativePath));
			if (null != dataParam.relativePathType) {
				parameters.add("relativePathType=" + dataParam.relativePathType);
			}
		} else {
			return null;
		}
		// Basic credentials are attached if either value is set; the missing one is sent as "".
		String username = setting.userName;
		String password = setting.password;
		if (null != dataParam.compressType) {
			parameters.add("compressType=" + dataParam.compressType);
		}
		// With no parameters the URL still ends in a bare "?".
		builder.append("?").append(StringUtils.join(parameters.toArray(new String[parameters.size()]), '&'));
		Request request = new Request(Method.GET, builder.toString());
		if (null != username || null != password) {
			request.setChallengeResponse(new ChallengeResponse(ChallengeScheme.HTTP_BASIC,
					StringUtils.defaultString(username), StringUtils.defaultString(password)));
		}
		try {
			byte[] content = executeRequestForByteArray(request, true);
			realspaceDataResult.dataContent = content;
		} catch (RestRequestException e) {
			return null;
		}
		return realspaceDataResult;
	}

	@Override
	public byte[] getDataConfig(String dataName) throws RealspaceException {
		String url = String.format("%s/realspace/datas/%s/config", this.serviceRoot, dataName);
		try {
			return super.executeRequestForByteArray(new Request(Method.GET, url), true);
		} catch (RestRequestException e) {
			handleExeption(e);
		}
		return new byte[0];
	}

	@Override
	public byte[] getDataConfig(String dataName, CompressType compressType) throws RealspaceException {
		// The compression type is sent through its toString form.
		String url = String.format("%s/realspace/datas/%s/config?compressType=%s", this.serviceRoot, dataName,
				compressType.toString());
		try {
			return super.executeRequestForByteArray(new Request(Method.GET, url), true);
		} catch (RestRequestException e) {
			handleExeption(e);
		}
		return new byte[0];
	}

	@Override
	public byte[] getModelIndex(String dataName) throws RealspaceException {
		String url = String.format("%s/realspace/datas/%s/modelIndex", this.serviceRoot, dataName);
		try {
			return super.executeRequestForByteArray(new Request(Method.GET, url), true);
		} catch (RestRequestException e) {
		}
		return new byte[0];
	}

	@Override
	public byte[] getVectorIndex(String dataName) throws RealspaceException {
		// Request failures are swallowed in the same way as getModelIndex and yield an empty
		// array.
		String url = String.format("%s/realspace/datas/%s/vectorIndex", this.serviceRoot, dataName);
		try {
			return super.executeRequestForByteArray(new Request(Method.GET, url), true);
		} catch (RestRequestException e) {
		}
		return new byte[0];
	}

	@Override
	public List<RealspaceDataInfo> getDataInfos() throws RealspaceException {
		if (this.dataInfoList != null) {
			return this.dataInfoList;
		}

		List<RealspaceDataInfo> infoList = new ArrayList<RealspaceDataInfo>();
		for (String dataName : this.requestDataNames()) {
			infoList.add(this.requestDataInfo(dataName));
		}
		this.dataInfoList = infoList;
		return this.dataInfoList;
	}

	/**
	 * A JSON error is rethrown as an unchecked RuntimeException. After a request failure, names
	 * stays null if handleExeption returns.
	 */
	private List<String> requestDataNames() {
		String url = String.format("%s/realspace/datas.json", this.serviceRoot);
		Request request = new Request(Method.GET, url);
		List<String> names = null;
		try {
			String string = this.executeRequestForText(request, CacheModel.WHENDISCONNECTED);
			JSONArray jsonArray = new JSONArray(string);
			names = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				names.add(jsonObject.getString("name"));
			}
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (RestRequestException e) {
			handleExeption(e);
		}
		return names;
	}

	private RealspaceDataInfo requestDataInfo(String dataName) {
		String url = String.format("%s/realspace/datas/%s.json", this.serviceRoot, dataName);
		Request request = new Request(Method.GET, url);
		RealspaceDataInfo result = null;
		try {
			// The response is decoded straight into RealspaceDataInfo by the base class; on
			// failure, null is returned if handleExeption returns.
			result = this.executeRequest(request, RealspaceDataInfo.class, CacheModel.WHENDISCONNECTED);
		} catch (RestRequestException e) {
			handleExeption(e);
		}
		return result;
	}

	@Override
	public boolean isDataAvailable(String dataName) throws RealspaceException {
		return true;
	}

	@Override
	public boolean isSceneAvailable(String sceneName) throws RealspaceException {
		// 暂时无法提供实现方法
		return true;
	}

	@Override
	public boolean isSecurityEnabled() {
		// 无法提供实现
		return true;
	}

	@Override
	public String getCacheAccessKey() {
		// 无法提供实现
		return null;
	}

	@Override
	public boolean cleanCacheData(String accessKey) throws RealspaceException {
		// 无法提供实现
		return true;
	}

	@Override
	public List<OfflineDataInfo> getOfflineDataPaths(String sceneName, String layerName) {
		// 无法提供实现
		return null;
	}

	/**
	 * Every public field and every bean property except "class" must be a key in obj, and obj may
	 * have no other keys. Example: for a class with public fields a and b only, {"a":1,"b":2}
	 * matches, {"a":1} fails on the missing b, and {"a":1,"b":2,"c":3} fails because 3 keys differ
	 * from a count of 2. An introspection failure counts as no match.
	 */
	private boolean matchesJsonFields(JSONObject obj, Class<?> objectClass) {
		try {
			int count = 0;

			// if any fields do not exist, return false
			for (Field field : objectClass.getFields()) {
				if (!obj.has(field.getName())) {
					return false;
				}
				count++;
			}

			BeanInfo beanInfo = Introspector.getBeanInfo(objectClass);
			PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
			for (PropertyDescriptor property : properties) {
				if (property.getName().equals("class")) {
					continue;
				}
				if (!obj.has(property.getName())) {
					return false;
				}
				count++;
			}

			// if there are other fields, return false
			if (obj.length() != count) {
				return false;
			}
		} catch (IntrospectionException e) {
			return false;
		}

		return true;
	}

	/**
	 * URLEncoder uses form encoding, which turns a space into "+". The replace turns that into
	 * "%20" for path segments, so "a b" becomes "a%20b"; a literal "+" is already "%2B" and is
	 * left alone.
	 */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	@Override
	protected RestProviderSetting getRestProviderSetting() {
		return this.setting;
	}

	@Override
	public RealspaceDataResult getData(RealspaceDataParam dataParam) throws RealspaceException {
		// Sends no scene or layer parameters, so only dataParam shapes the request.
		return this.buildDataResult(dataParam, null, null);
	}

	@Override
	public RealspaceDataResult getData(String sceneName, String layerName, RealspaceDataParam dataParam)
			throws RealspaceException {
		return this.buildDataResult(dataParam, sceneName, layerName);
	}

	@Override
	public RealspaceDataResult[] outputDataToMemory(String name, String format,
			Output3DDataToMemoryParam output3DDataToMemoryParam) throws RealspaceException {
		return null;
	}

	@Override
	public RealspaceTilesRevisionInfo getTilesRevisionInfo(String dataName, long revision) throws RealspaceException {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("%s/realspace/datas/%s/revisions/%d.json", serviceRoot, dataName, revision));
		try {
			return super.executeRequest(new Request(Method.GET, builder.toString()), RealspaceTilesRevisionInfo.class);
		} catch (RestRequestException e) {
			throw new RealspaceException(e);
		}
	}

    @Override
    public String getDataVersion(String layerType, int line, int column, int level, String imageType) throws RealspaceException {
        // Returns the same constant for any arguments, with no request.
        return "0000";
    }

    @Override
    public String getDataVersion(String dataName, String relativePath) throws RealspaceException {
        return "0000";
    }

    @Override
    public PrjCoordSys getLayerPrj(String sceneName, String layerName) {
        return null;
    }

}
