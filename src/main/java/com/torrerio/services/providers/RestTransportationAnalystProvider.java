/*
 * Implements a transportation-analysis provider by turning each call into an HTTP request to a
 * REST network-analyst service and converting the JSON reply into result objects. A setting
 * object, given to the constructor or read from the provider context, fixes the root URL. Every
 * analysis URL is built under a network data path whose last segment comes from asking the service
 * for its networks and taking the first one's name. Queries are GET requests with JSON-encoded
 * query parameters. Weight updates and model reload are PUT requests that read a "succeed" flag.
 * Coordinate system and weight field names are fetched lazily and cached in fields.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.commontypes.ClosestFacilityPath;
import com.torrerio.services.components.commontypes.ClosestFacilityPaths;
import com.torrerio.services.components.commontypes.LocationAnalystParameter;
import com.torrerio.services.components.commontypes.LocationAnalystResult;
import com.torrerio.services.components.commontypes.MTSPPath;
import com.torrerio.services.components.commontypes.MTSPPaths;
import com.torrerio.services.components.commontypes.Path;
import com.torrerio.services.components.commontypes.Paths;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.ServiceAreaResult;
import com.torrerio.services.components.commontypes.ServiceAreaResults;
import com.torrerio.services.components.commontypes.TSPPath;
import com.torrerio.services.components.commontypes.TSPPaths;
import com.torrerio.services.components.commontypes.TransportationAnalystParameter;
import com.torrerio.services.components.spi.ProviderContext;
import com.torrerio.services.components.spi.ProviderContextAware;
import com.torrerio.services.components.spi.RestProviderSetting;
import com.torrerio.services.components.spi.ServiceRuntimeException;
import com.torrerio.services.components.spi.TransportationAnalystProvider;
import com.torrerio.services.providers.resource.RTAPResource;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.util.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Request;
import org.restlet.data.Method;
import org.restlet.representation.StringRepresentation;

/**
 * Request failures go to handleExeption from the base class, and the fallback value after it is
 * returned only if that call returns. Malformed or unexpected JSON is wrapped in
 * ServiceRuntimeException.
 */
public class RestTransportationAnalystProvider extends RestProviderBase implements ProviderContextAware,
		TransportationAnalystProvider {

	/**
	 * URL path segments under the network-analyst resource; each analysis appends one of these
	 * plus ".json" to the network data URL.
	 */
	private static final String networkAnalystSegment = "networkanalyst";
	private static final String closestFacilitySegment = "closestfacility";
	private static final String edgeWeightSegment = "edgeweight";
	private static final String locationSegment = "location";
	private static final String modelSegment = "model";
	private static final String pathSegment = "path";
	private static final String serviceAreaSegment = "servicearea";
	private static final String tspPathSegment = "tsppath";
	private static final String turnNodeWeightSegment = "turnnodeweight";
	private static final String weightMatrixSegment = "weightmatrix";
	private static final String mtspPathSegment = "mtsppath";
	/**
	 * Response key shared by the path and multiple-traveller path replies; the other analyses read
	 * their own keys.
	 */
	private static final String pathListKey = "pathList";

	/**
	 * Joins base URL, segment and suffix, e.g. base "R/networkanalyst/N", segment "path" and
	 * ".json" give "R/networkanalyst/N/path.json".
	 */
	private static final String urlFormat = "%s/%s%s";
	/**
	 * Supplies the localized error messages looked up by RTAPResource keys.
	 */
	private static final ResourceManager resourceManager = new ResourceManager(
			"com.torrerio.services.providers.RTAPResource");
	// 以下变量对应于设置属性 //
	private RestTransportationAnalystProviderSetting providerSetting = null;
	// 以下变量不对应于设置属性 //
	private String restServiceRootUrl = null;
	/**
	 * These three caches start null and are filled together by loadNetworkInfo; each getter
	 * reloads only when its own field is still null.
	 */
	private String[] turnWeightFieldNames = null; // 转向权值字段的数组。
	private String[] weightNames = null; // 权值字段的数组。
	private PrjCoordSys prjCoordSys = null; // 服务所对应数据的坐标系

	/**
	 * Leaves providerSetting and restServiceRootUrl null, so setProviderContext must run before
	 * any request or URLs are built from a null root.
	 */
	public RestTransportationAnalystProvider() {

	}

	/**
	 * Applies the setting at once, throwing ServiceRuntimeException if its root URL is null or
	 * blank.
	 */
	public RestTransportationAnalystProvider(RestTransportationAnalystProviderSetting setting) {
		applySetting(setting);
	}

	@Override
	public void setProviderContext(ProviderContext context) {
		// The context-supplied configuration goes through the same applySetting path as the
		// constructor, so it is validated the same way.
		RestTransportationAnalystProviderSetting providerSetting = context
				.getConfig(RestTransportationAnalystProviderSetting.class);
		applySetting(providerSetting);
	}

	@Override
	public double[][] computeWeightMatrix(int[] nodes, TransportationAnalystParameter parameter) {
		// Node IDs and points share one request builder; passing null for the unused form makes it
		// serialize only the given one.
		return requestWeightMatrix(nodes, null, parameter);
	}

	@Override
	public double[][] computeWeightMatrix(Point2D[] points, TransportationAnalystParameter parameter) {
		return requestWeightMatrix(null, points, parameter);
	}

	@Override
	public ClosestFacilityPaths<Integer> findClosestFacility(int[] facilities, int event, int expectFacilityCount,
			boolean fromEvent, double maxWeight, TransportationAnalystParameter parameter) {
		// Resolving the network data URL first triggers a network-name request before the analysis
		// request itself.
		String url = String.format(urlFormat, getNetworkDataUrl(), closestFacilitySegment, ".json");
		// The event ID is written as a plain integer, while the facility array and parameter
		// object are JSON text; a null parameter becomes an empty value.
		String requestParam = String
				.format("?event=%d&facilities=%s&expectFacilityCount=%s&fromEvent=%s&maxWeight=%s&parameter=%s",
						event, toParameterJson(facilities), expectFacilityCount, String.valueOf(fromEvent), maxWeight,
						toParameterJson(parameter));
		String requestUrl = url + requestParam;
		String responseText = null;
		ClosestFacilityPaths<Integer> results = new ClosestFacilityPaths<Integer>();
		try {
			responseText = executeRequestForText(new Request(Method.GET, requestUrl), true);

			JSONObject jsonObj = new JSONObject(responseText);
			String key = "facilityPathList";
			// A reply without a facility path list, or with a null one, yields an empty result
			// rather than an error.
			if (!jsonObj.has(key) || jsonObj.isNull(key)) {
				return results;
			}
			JSONArray facilityPaths = jsonObj.getJSONArray(key);

			for (int i = 0; i < facilityPaths.length(); i++) {
				// With Integer.class the parser always builds a path, so the null check only
				// filters result types it does not handle.
				ClosestFacilityPath<Integer> path = parseClosestFacilityPath(facilityPaths.getJSONObject(i), Integer.class);
				if (path != null) {
					results.add(path);
				}
			}

			return results;
		} catch (RestRequestException e) {
			// If handleExeption returns instead of throwing, the empty results created above are
			// returned.
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e);
		}
		return results;
	}

	@Override
	public ClosestFacilityPaths<Point2D> findClosestFacility(Point2D[] facilities, Point2D event,
			int expectFacilityCount, boolean fromEvent, double maxWeight, TransportationAnalystParameter parameter) {
		String url = String.format(urlFormat, getNetworkDataUrl(), closestFacilitySegment, ".json");
		// Unlike the ID overload, the event point is JSON-encoded like the facilities.
		String requestParam = String.format(
				"?event=%s&facilities=%s&expectFacilityCount=%s&fromEvent=%s&maxWeight=%s&parameter=%s",
				toParameterJson(event), toParameterJson(facilities), expectFacilityCount, String.valueOf(fromEvent),
				maxWeight, toParameterJson(parameter));
		String requestUrl = url + requestParam;
		String responseText = null;
		ClosestFacilityPaths<Point2D> results = new ClosestFacilityPaths<Point2D>();
		try {
			responseText = executeRequestForText(new Request(Method.GET, requestUrl), true);
			JSONObject jsonObj = new JSONObject(responseText);
			String key = "facilityPathList";
			if (!jsonObj.has(key) || jsonObj.isNull(key)) {
				return results;
			}
			JSONArray facilityPaths = jsonObj.getJSONArray(key);
			for (int i = 0; i < facilityPaths.length(); i++) {
				ClosestFacilityPath<Point2D> path = parseClosestFacilityPath(facilityPaths.getJSONObject(i), Point2D.class);
				if (path != null) {
					results.add(path);
				}
			}
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e);
		}
		return results;
	}

	@Override
	public LocationAnalystResult findLocation(LocationAnalystParameter parameter) {
		StringBuilder builder = new StringBuilder();
		// The request is built from the location parameter's own fields rather than a
		// TransportationAnalystParameter.
		builder.append(String.format(urlFormat, getNetworkDataUrl(), locationSegment, ".json"));
		builder.append(String.format("?supplyCenters=%s", toParameterJson(parameter.supplyCenters)));
		builder.append(String.format("&isFromCenter=%s", String.valueOf(parameter.isFromCenter)));
		builder.append(String.format("&expectedSupplyCenterCount=%d", parameter.expectedSupplyCenterCount));
		// These two values go through String.format directly, so a null name is sent as the text
		// "null", not as an empty value as toParameterJson would give.
		builder.append(String.format("&weightName=%s", parameter.weightName));
		builder.append(String.format("&turnWeightField=%s", parameter.turnWeightField));
		Request request = new Request(Method.GET, builder.toString());

		// executeRequest decodes the reply straight into LocationAnalystResult; null is returned
		// if handleExeption returns.
		LocationAnalystResult result = null;
		try {
			result = executeRequest(request, LocationAnalystResult.class, true);
		} catch (RestRequestException e) {
			handleExeption(e);
		}
		return result;
	}

	@Override
	public MTSPPaths<Integer> findMTSPPath(int[] nodes, int[] centers, boolean hasLeastTotalWeight,
			TransportationAnalystParameter parameter) {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format(urlFormat, getNetworkDataUrl(), mtspPathSegment, ".json"));
		builder.append(String.format("?centers=%s", toParameterJson(centers)));
		builder.append(String.format("&nodes=%s", toParameterJson(nodes)));
		// The boolean is sent under the query name hasLeastTotalCost.
		builder.append(String.format("&hasLeastTotalCost=%s", String.valueOf(hasLeastTotalWeight)));
		builder.append(String.format("&parameter=%s", toParameterJson(parameter)));
		try {
			String responseText = executeRequestForText(new Request(Method.GET, builder.toString()), true);
			JSONObject jsonObj = new JSONObject(responseText);

			String key = pathListKey;
			MTSPPaths<Integer> mtspPathList = new MTSPPaths<Integer>();
			// A missing or null path list gives an empty collection.
			if (!jsonObj.has(key) || jsonObj.isNull(key)) {
				return mtspPathList;
			}
			JSONArray jsonArray = jsonObj.getJSONArray(pathListKey);

			for (int i = 0; i < jsonArray.length(); i++) {
				// Each element is parsed with Integer as the type of its center and visited nodes;
				// elements are added without a null check because parseMtspPath always returns an
				// object.
				MTSPPath<Integer> mtspPath = parseMtspPath(jsonArray.getJSONObject(i), Integer.class);
				mtspPathList.add(mtspPath);
			}
			return mtspPathList;
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e);
		}
		// Reached only when handleExeption returns, and then this overload returns null.
		return null;
	}

	@Override
	public MTSPPaths<Point2D> findMTSPPath(Point2D[] nodes, Point2D[] centers, boolean hasLeastTotalCost,
			TransportationAnalystParameter parameter) {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format(urlFormat, getNetworkDataUrl(), mtspPathSegment, ".json"));
		builder.append(String.format("?centers=%s", toParameterJson(centers)));
		builder.append(String.format("&nodes=%s", toParameterJson(nodes)));
		builder.append(String.format("&hasLeastTotalCost=%s", String.valueOf(hasLeastTotalCost)));
		builder.append(String.format("&parameter=%s", toParameterJson(parameter)));
		String requestUrl = builder.toString();
		String responseText = null;
		MTSPPaths<Point2D> mtspPathList = null;
		try {
			responseText = executeRequestForText(new Request(Method.GET, requestUrl), true);
			JSONObject jsonObj = new JSONObject(responseText);
			String key = pathListKey;
			// The collection is created only after the reply parses, so a handled request failure
			// returns the still-null variable.
			mtspPathList = new MTSPPaths<Point2D>();
			if (!jsonObj.has(key) || jsonObj.isNull(key)) {
				return mtspPathList;
			}
			JSONArray jsonArray = jsonObj.getJSONArray(pathListKey);
			for (int i = 0; i < jsonArray.length(); i++) {
				MTSPPath<Point2D> mtspPath = parseMtspPath(jsonArray.getJSONObject(i), Point2D.class);
				mtspPathList.add(mtspPath);
			}
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e);
		}
		return mtspPathList;
	}

	@Override
	public Paths findPath(int[] nodes, boolean hasLeastEdgeCount, TransportationAnalystParameter parameter) {
		// Both findPath overloads differ only in how nodes serialize; the request and decoding are
		// shared in requestPaths.
		String url = String.format(urlFormat, getNetworkDataUrl(), pathSegment, ".json");
		String pParameter = String.format("?nodes=%s&hasLeastEdgeCount=%s&parameter=%s", toParameterJson(nodes),
				String.valueOf(hasLeastEdgeCount), toParameterJson(parameter));
		return requestPaths(url + pParameter);
	}

	@Override
	public Paths findPath(Point2D[] nodes, boolean hasLeastEdgeCount, TransportationAnalystParameter parameter) {
		String url = String.format(urlFormat, getNetworkDataUrl(), pathSegment, ".json");
		String pParameter = String.format("?nodes=%s&hasLeastEdgeCount=%s&parameter=%s", toParameterJson(nodes),
				String.valueOf(hasLeastEdgeCount), toParameterJson(parameter));
		return requestPaths(url + pParameter);
	}

	@Override
	public ServiceAreaResults<Integer> findServiceArea(int[] centers, double[] weights, boolean isFromCenter,
			boolean isCenterMutuallyExclusive, TransportationAnalystParameter parameter) {

		// Passing null for the point array makes requestServiceAreas serialize the ID array as the
		// centers.
		return requestServiceAreas(centers, null, weights, isFromCenter, isCenterMutuallyExclusive, parameter);
	}

	@Override
	public ServiceAreaResults<Point2D> findServiceArea(Point2D[] centers, double[] weights, boolean isFromCenter,
			boolean isCenterMutuallyExclusive, TransportationAnalystParameter parameter) {
		return requestServiceAreas(null, centers, weights, isFromCenter, isCenterMutuallyExclusive, parameter);
	}

	@Override
	public TSPPaths findTSPPath(int[] nodes, boolean endNodeAssigned, TransportationAnalystParameter parameter) {
		// Null in the point slot selects the ID array as the nodes parameter.
		return requestTspPaths(nodes, null, endNodeAssigned, parameter);
	}

	@Override
	public TSPPaths findTSPPath(Point2D[] nodes, boolean endNodeAssigned, TransportationAnalystParameter parameter) {
		return requestTspPaths(null, nodes, endNodeAssigned, parameter);
	}

	@Override
	public double updateEdgeWeight(int edgeID, int nodeID1, int nodeID2, String weightName, double edgeWeight) {
		// Edge, from-node, to-node and weight field are path segments, e.g. edge 7, nodes 1 and 2,
		// field "len" give ".../edgeweight/7/fromnode/1/tonode/2/weightfield/len.json".
		String url = String.format("%s/%s/%d/fromnode/%d/tonode/%d/weightfield/%s%s", getNetworkDataUrl(), edgeWeightSegment,
				edgeID, nodeID1, nodeID2, weightName, ".json");
		String value = String.valueOf(edgeWeight);
		Request request = new Request(Method.PUT, url);
		// The new weight travels as the body text of the PUT, not in the URL.
		request.setEntity(new StringRepresentation(value));
		String responseText = null;
		try {
			responseText = executeRequestForText(request);
			JSONObject jsonObj = new JSONObject(responseText);
			// Returns the requested weight when the service reports success and 0 otherwise, so a
			// requested weight of 0 and a refused update both yield 0.
			return jsonObj.getBoolean("succeed") ? edgeWeight : 0;
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e);
		}

		return 0;
	}

	@Override
	public double updateTurnNodeWeight(int nodeID, int fromEdgeID, int toEdgeID, String turnWeightFieldName,
			double turnWeight) {
		// Same scheme as updateEdgeWeight, with node, from-edge, to-edge and turn weight field as
		// path segments.
		String url = String.format("%s/%s/%d/fromedge/%d/toedge/%d/weightfield/%s%s", getNetworkDataUrl(), turnNodeWeightSegment, nodeID,
				fromEdgeID, toEdgeID, turnWeightFieldName, ".json");
		String value = String.valueOf(turnWeight);
		Request putRequest = new Request(Method.PUT, url);
		putRequest.setEntity(new StringRepresentation(value));

		String responseText = null;
		try {
			responseText = executeRequestForText(putRequest);
			JSONObject obj = new JSONObject(responseText);
			// Returns the requested turn weight on success and 0 on a false "succeed" flag.
			return obj.getBoolean("succeed") ? turnWeight : 0;
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e);
		}

		return 0;
	}

	@Override
	public String getNetworkDataName() {
		// Built from the root URL alone, because this name is itself part of every network data
		// URL.
		String url = String.format(urlFormat, restServiceRootUrl, networkAnalystSegment, ".json");
		Request request = new Request(Method.GET, url);
		String responseText = null;
		try {
			// Uses CacheModel.ALWAYS, whose handling lives in the base class.
			responseText = executeRequestForText(request, CacheModel.ALWAYS);
			JSONArray networks = new JSONArray(responseText);
			// An empty network list is reported as a missing-network error.
			if (networks.length() == 0) {
				throw new ServiceRuntimeException(resourceManager.getMessage(RTAPResource.NONETWORKDATA));
			} else {
				// Only the first network is used, e.g. [{"name":"A"},{"name":"B"}] gives "A".
				JSONObject firstNetwork = networks.getJSONObject(0);
				return firstNetwork.getString("name");
			}
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(resourceManager.getMessage(RTAPResource.REQUEST_NETWORKDATANAME_EXCETION,
					e.getMessage()), e);
		}
		return null;
	}

	@Override
	public PrjCoordSys getPrjCoordSys() {
		// The coordinate system is loaded on first use along with the weight name arrays.
		if (prjCoordSys == null) {
			loadNetworkInfo();
		}
		return prjCoordSys;
	}

	@Override
	public String[] getWeightNames() {
		if (weightNames == null) {
			loadNetworkInfo();
		}
		// Returns a clone so callers cannot change the cached array.
		return weightNames.clone();
	}

	@Override
	public String[] getTurnWeightNames() {
		if (turnWeightFieldNames == null) {
			loadNetworkInfo();
		}
		return turnWeightFieldNames.clone();
	}

	@Override
	public boolean reloadModel() {
		// A PUT with no body on the model resource asks the service to reload its model.
		String url = String.format(urlFormat, getNetworkDataUrl(), modelSegment, ".json");
		Request request = new Request(Method.PUT, url);
		String responseText = null;
		try {
			responseText = executeRequestForText(request);
			JSONObject jsonObj = new JSONObject(responseText);
			// The result is the service's own "succeed" flag; false is returned only if
			// handleExeption returns.
			return jsonObj.getBoolean("succeed");
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(resourceManager.getMessage(RTAPResource.REQUEST_NETWORKDATANAME_EXCETION,
					e.getMessage()), e);
		}
		return false;
	}

	/**
	 * Shared by both findPath overloads: sends the GET and decodes the path list into a Paths
	 * collection.
	 */
	private Paths requestPaths(String url) {
		Request request = new Request(Method.GET, url);
		String responseString = null;
		try {
			Paths result = new Paths(); // 将返回的路线服务对象List转换成Result类型
			responseString = executeRequestForText(request, true);
			JSONObject jsonObj = new JSONObject(responseString);
			String key = pathListKey;
			// A missing or null path list yields an empty Paths rather than null.
			if (!jsonObj.has(key) || jsonObj.isNull(key)) {
				return result;
			}
			// The list's JSON text is decoded as a whole by jsonDecoder into Path objects, which
			// are then copied into the result in order.
			List<Path> pathList = jsonDecoder.toList(jsonObj.getString(key), Path.class);
			for (Path resultPath : pathList) {
				result.add(resultPath);
			}
			return result;
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e);
		}
		// Reached only when handleExeption returns, giving null instead of an empty collection.
		return null;
	}

	@Override
	protected RestProviderSetting getRestProviderSetting() {
		return providerSetting;
	}

	private void applySetting(RestTransportationAnalystProviderSetting setting) {
		// Base initialization and the field assignment run before the URL check, so both are done
		// even when the check throws.
		super.init(setting);

		providerSetting = setting;
		if (providerSetting.restServiceRootURL == null || providerSetting.restServiceRootURL.trim().length() == 0) {
			throw new ServiceRuntimeException(resourceManager.getMessage(RTAPResource.INVALID_SERVICE_URL));
		}
		// restServiceRootUrl is derived only here, so it changes whenever a setting is applied.
		restServiceRootUrl = rectifyRestServiceRootURL(providerSetting.restServiceRootURL);
	}

	private String getNetworkDataUrl() {
		// Calls getNetworkDataName on every use, so each analysis first asks the service for the
		// network list.
		return String.format("%s/%s/%s", restServiceRootUrl, networkAnalystSegment, getNetworkDataName());
	}

	private void loadNetworkInfo() {
		// The network resource itself, e.g. "R/networkanalyst/N.json", holds the metadata read
		// below.
		String url = String.format("%s%s", getNetworkDataUrl(), ".json");
		Request request = new Request(Method.GET, url);

		String responseText = null;
		try {

			// Uses CacheModel.WHENDISCONNECTED, unlike the ALWAYS model used for the network name.
			responseText = executeRequestForText(request, CacheModel.WHENDISCONNECTED);
			JSONObject object = new JSONObject(responseText);
			// The "prj" object is re-serialized to text and decoded into PrjCoordSys by
			// jsonDecoder.
			prjCoordSys = jsonDecoder.toObject(object.getJSONObject("prj").toString(), PrjCoordSys.class);
			JSONArray turnWeightFieldNameArray = object.getJSONArray("turnWeightFieldNames");

			List<String> turnWeightFieldNameList = new ArrayList<String>();
			if (turnWeightFieldNameArray != null) {
				for (int i = 0; i < turnWeightFieldNameArray.length(); i++) {
					turnWeightFieldNameList.add(turnWeightFieldNameArray.getString(i));
				}
			}
			// Copies the collected names into a fresh array sized to the list, so an empty JSON
			// array gives a zero-length array.
			turnWeightFieldNames = new String[turnWeightFieldNameList.size()];
			turnWeightFieldNameList.toArray(turnWeightFieldNames);

			JSONArray weightNameArray = object.getJSONArray("weightNames");
			List<String> weightNameList = new ArrayList<String>();
			if (weightNameArray != null) {
				for (int i = 0; i < weightNameArray.length(); i++) {
					weightNameList.add(weightNameArray.getString(i));
				}
			}
			// Weight names are collected the same way; all three cached fields are set in this
			// single call.
			weightNames = new String[weightNameList.size()];
			weightNameList.toArray(weightNames);

		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e);
		}
	}

	/**
	 * 进行权值矩阵的请求。
	 * 
	 * @param nodes
	 *            返回权值矩阵的节点ID数组。
	 * @param points
	 *            返回权值矩阵的节点坐标数组。
	 * @param parameter
	 *            分析参数
	 */
	private double[][] requestWeightMatrix(int[] nodes, Point2D[] points, TransportationAnalystParameter parameter) {
		// If both arrays are null the nodes parameter is sent empty.
		String pNodes = "";
		if (nodes != null) {
			pNodes = toParameterJson(nodes);
		} else if (points != null) {
			pNodes = toParameterJson(points);
		}

		// The urlFormat pattern is extended with the query, so the five arguments fill base,
		// segment, suffix, nodes and parameter in that order.
		String url = String.format(urlFormat + "?nodes=%s&parameter=%s", getNetworkDataUrl(), weightMatrixSegment,
				".json", pNodes, toParameterJson(parameter));
		String responseText = null;
		try {
			responseText = executeRequestForText(new Request(Method.GET, url), true);
			JSONArray weightMatrixArray = new JSONArray(responseText);
			// Each row is sized from its own JSON array, so uneven rows stay uneven; e.g.
			// [[0,3],[3,0]] becomes a 2 by 2 matrix.
			double[][] weightMatrix = new double[weightMatrixArray.length()][];
			for (int i = 0; i < weightMatrixArray.length(); i++) {
				JSONArray array = weightMatrixArray.getJSONArray(i);
				weightMatrix[i] = new double[array.length()];
				for (int j = 0; j < array.length(); j++) {
					weightMatrix[i][j] = array.getDouble(j);
				}
			}
			return weightMatrix;
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e);
		}
		// Returned only if handleExeption returns: an empty outer array rather than null.
		return new double[][] {};
	}

	/**
	 * Builds the service-area query from either center IDs or center points, the other being null,
	 * and returns a raw collection that both public overloads hand back as their typed result.
	 */
	private ServiceAreaResults requestServiceAreas(int[] centers, Point2D[] centerPoints, double[] weights, boolean isFromCenter,
			boolean isCenterMutuallyExclusive, TransportationAnalystParameter parameter) {
		StringBuilder requestParam = new StringBuilder();
		requestParam.append(String.format(urlFormat, getNetworkDataUrl(), serviceAreaSegment, ".json"));
		String pCenters = "";
		if (centers != null) {
			pCenters = toParameterJson(centers);
		} else if (centerPoints != null) {
			pCenters = toParameterJson(centerPoints);
		}
		requestParam.append(String.format("?centers=%s", pCenters));
		// A null weights array is sent as an empty value, as toParameterJson maps null to "".
		requestParam.append(String.format("&weights=%s", toParameterJson(weights)));
		requestParam.append(String.format("&isFromCenter=%s", String.valueOf(isFromCenter)));
		requestParam.append(String
				.format("&isCenterMutuallyExclusive=%s", String.valueOf(isCenterMutuallyExclusive)));
		requestParam.append(String.format("&parameter=%s", toParameterJson(parameter)));

		ServiceAreaResults results = null;
		String responseText = null;
		try {
			String requestUrl = requestParam.toString();
			responseText = executeRequestForText(new Request(Method.GET, requestUrl), true);
			JSONObject jsonObj = new JSONObject(responseText);

			String key = "serviceAreaList";
			// Created after the reply parses, so a handled request failure returns null, while a
			// reply without "serviceAreaList" returns an empty collection.
			results = new ServiceAreaResults();
			if (!jsonObj.has(key) || jsonObj.isNull(key)) {
				return results;
			}
			JSONArray array = jsonObj.getJSONArray(key);

			for (int i = 0; i < array.length(); i++) {
				JSONObject serviceAreaObject = array.getJSONObject(i);
				// Each area object is turned back into text so jsonDecoder can decode it as a
				// ServiceAreaResult.
				String serviceAreaJson = serviceAreaObject.toString();
				results.add(jsonDecoder.toObject(serviceAreaJson, ServiceAreaResult.class));
			}

			return results;
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e);
		}

		return results;
	}

	/**
	 * Sends the TSP query with whichever node form is non-null and decodes the "tspPathList"
	 * reply.
	 */
	private TSPPaths requestTspPaths(int[] nodes, Point2D[] points, boolean endNodeAssigned,
			TransportationAnalystParameter parameter) {
		String nodesParam = "";
		if (nodes != null) {
			nodesParam = toParameterJson(nodes);
		} else if (points != null) {
			nodesParam = toParameterJson(points);
		}

		StringBuilder requestParam = new StringBuilder();
		requestParam.append(String.format(urlFormat, getNetworkDataUrl(), tspPathSegment, ".json"));
		requestParam.append(String.format("?nodes=%s", nodesParam));
		requestParam.append(String.format("&endNodeAssigned=%s", String.valueOf(endNodeAssigned)));
		requestParam.append(String.format("&parameter=%s", toParameterJson(parameter)));
		String requestUrl = requestParam.toString();

		String responseText = null;
		TSPPaths tspPaths = null;
		try {
			responseText = executeRequestForText(new Request(Method.GET, requestUrl), true);
			JSONObject jsonObj = new JSONObject(responseText);
			// As with service areas, a handled request failure leaves this null, while a missing
			// or null list gives an empty collection.
			tspPaths = new TSPPaths();

			String key = "tspPathList";
			if (!jsonObj.has(key) || jsonObj.isNull(key)) {
				return tspPaths;
			}
			String tspPathsStr = jsonObj.getString(key);

			// A null list from the decoder is tolerated and leaves the collection empty.
			List<TSPPath> tspPathList = jsonDecoder.toList(tspPathsStr, TSPPath.class);
			if (tspPathList != null) {
				for (TSPPath tspPath : tspPathList) {
					tspPaths.add(tspPath);
				}
			}
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e);
		}
		return tspPaths;
	}

	/**
	 * Null turns into an empty string so an omitted argument becomes an empty query value such as
	 * "parameter="; anything else is serialized by JsonConverter.
	 */
	private String toParameterJson(Object para) {
		if (para == null) {
			return "";
		}
		return JsonConverter.toJson(para);
	}

	@SuppressWarnings("rawtypes")
	private ClosestFacilityPath parseClosestFacilityPath(JSONObject json, Class resultType) throws JSONException {
		String pathString = json.toString();
		Path path = jsonDecoder.toObject(pathString, Path.class);
		ClosestFacilityPath clsPath = null;
		if (resultType.equals(Integer.class)) {
			clsPath = new ClosestFacilityPath<Integer>();
			// For ID results the facility is a plain integer field of the JSON object.
			clsPath.facility = json.getInt("facility");
		} else if (resultType.equals(Point2D.class)) {
			clsPath = new ClosestFacilityPath<Point2D>();
			clsPath.facilityIndex = json.getInt("facilityIndex");
			// For point results the facility is a nested object whose text is decoded into a
			// Point2D.
			clsPath.facility = jsonDecoder.toObject(json.getString("facility"), Point2D.class);
		}
		if (clsPath != null) {
			// facilityIndex is read here for both handled types, and the Path fields decoded above
			// are copied onto the new path.
			clsPath.facilityIndex = json.getInt("facilityIndex");
			clsPath.edgeFeatures = path.edgeFeatures;
			clsPath.edgeIDs = path.edgeIDs;
			clsPath.nodeIDs = path.nodeIDs;
			clsPath.nodeFeatures = path.nodeFeatures;
			clsPath.pathGuideItems = path.pathGuideItems;
			clsPath.route = path.route;
			clsPath.stopWeights = path.stopWeights;
			clsPath.weight = path.weight;
		}
		return clsPath;
	}

	@SuppressWarnings("rawtypes")
	private <T> MTSPPath<T> parseMtspPath(JSONObject json, Class<T> clz) throws JSONException {
		MTSPPath<T> mtspPath = new MTSPPath<T>();
		TSPPath tspPath = jsonDecoder.toObject(json.toString(), TSPPath.class);
		mtspPath.stopIndexes = tspPath.stopIndexes;
		mtspPath.edgeIDs = tspPath.edgeIDs;
		mtspPath.nodeIDs = tspPath.nodeIDs;
		mtspPath.route = tspPath.route;
		mtspPath.nodeFeatures = tspPath.nodeFeatures;
		mtspPath.edgeFeatures = tspPath.edgeFeatures;
		mtspPath.pathGuideItems = tspPath.pathGuideItems;
		mtspPath.weight = tspPath.weight;
		mtspPath.stopWeights = tspPath.stopWeights;

		// The center's JSON text is decoded as clz, e.g. "5" as Integer for ID requests or a point
		// object as Point2D.
		mtspPath.center = jsonDecoder.toObject(json.getString("center"), clz);
		JSONArray jsonArray = json.getJSONArray("nodesVisited");
		// jsonDecoder converts the array to elements of clz and the result is cast to T[]
		// unchecked.
		T[] nodesVisited = (T[]) jsonDecoder.toArray(jsonArray, clz);
		mtspPath.nodesVisited = nodesVisited;

		return mtspPath;
	}
}
