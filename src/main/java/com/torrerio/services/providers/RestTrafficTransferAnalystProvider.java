/*
 * Sends public transport transfer queries to a REST service under serviceRoot +
 * "/traffictransferanalyst" and decodes the JSON replies into solution, guide and stop objects.
 * Each request URL includes getName(), which on first use fetches the service list and caches the
 * first entry's name, so the first query of any kind costs an extra request. Query strings are
 * assembled with String.format from the parameter fields, with points and lines written as JSON by
 * jsonConverter. applySetting has to run, through the setting constructor or setProviderContext,
 * before any query, since it sets serviceRoot.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.TrafficTransferAnalystParameter;
import com.torrerio.services.components.commontypes.TransferGuide;
import com.torrerio.services.components.commontypes.TransferLine;
import com.torrerio.services.components.commontypes.TransferSolutions;
import com.torrerio.services.components.commontypes.TransferStopInfo;
import com.torrerio.services.components.spi.ProviderContext;
import com.torrerio.services.components.spi.ProviderContextAware;
import com.torrerio.services.components.spi.RestProviderSetting;
import com.torrerio.services.components.spi.ServiceRuntimeException;
import com.torrerio.services.components.spi.TrafficTransferAnalystProvider;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.util.ResourceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.restlet.Request;
import org.restlet.data.Method;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public class RestTrafficTransferAnalystProvider extends RestProviderBase
		implements ProviderContextAware, TrafficTransferAnalystProvider {
	// region Base Fields（基础属性）
	private static final String queryPrefix = "?";
	/**
	 * Added after serviceRoot to form the base path for every request.
	 */
	private static final String servicePath = "/traffictransferanalyst";
	private static ResourceManager resourceManager = new ResourceManager("com.torrerio.services.providers.RTTPResource");
	private static LocLoggerFactory locLoggerFactory = new LocLoggerFactory(resourceManager);
	private static LocLogger logger = locLoggerFactory.getLocLogger(RestTrafficTransferAnalystProvider.class);
	private RestTrafficTransferAnalystProviderSetting setting;
	private String serviceRoot;
	/**
	 * Starts empty and is filled by the first successful getName call.
	 */
	private String name = "";
	private JsonConverter jsonConverter = new JsonConverter();
	// endregion

	// region Constructor（构造函数、初始化）
	public RestTrafficTransferAnalystProvider() {
	}

	/**
	 * 通过配置信息创建一个rest服务类型的交通换乘分析Provider
	 * 
	 * @param setting 配置信息
	 */
	public RestTrafficTransferAnalystProvider(RestTrafficTransferAnalystProviderSetting setting) {
		applySetting(setting);
	}

	@Override
	public void dispose() {

	}

	@Override
	protected RestProviderSetting getRestProviderSetting() {
		return this.setting;
	}

	@Override
	public void setProviderContext(ProviderContext providercontext) {
		// The config is requested as Object and cast, so a config of another type fails here with
		// ClassCastException.
		applySetting((RestTrafficTransferAnalystProviderSetting) providercontext.getConfig(Object.class));
	}
	// endregion

	@Override
	public TransferSolutions findTransferSolutions(Point2D start, Point2D end,
			TrafficTransferAnalystParameter parameter) {
		// Both points are written as JSON inside the brackets. Example: solutionCount 3 gives
		// "solutionCount=3&transferTactic=...&points=[{...},{...}]".
		String query = String.format("solutionCount=%d&transferTactic=%s&transferPreference=%s&walkingRatio=%s&points=[%s,%s]",
				parameter.solutionCount, parameter.transferTactic.toString(), parameter.transferPreference.toString(),
				parameter.walkingRatio, jsonConverter.toFormatedObject(start), jsonConverter.toFormatedObject(end));
		return requestSolutions(query);
	}

	@Override
	public TransferSolutions findTransferSolutions(long startStopID, long endStopID,
			TrafficTransferAnalystParameter parameter) {
		// Stop IDs go in as plain numbers; for stops 10 and 20 this gives "points=[10,20]".
		String query = String.format("solutionCount=%d&transferTactic=%s&transferPreference=%s&walkingRatio=%s&points=[%d,%d]",
				parameter.solutionCount, parameter.transferTactic.toString(), parameter.transferPreference.toString(),
				parameter.walkingRatio, startStopID, endStopID);
		return requestSolutions(query);
	}

	@Override
	public TransferGuide findTransferPath(Point2D start, Point2D end, TransferLine[] lines) {
		// Rejects null, an empty array, or a single null element; an array such as [null, line]
		// passes this check.
		if (lines == null || lines.length == 0 || (lines.length == 1 && lines[0] == null)) {
			throw new IllegalArgumentException(resourceManager.getMessage("RTTP_FINDTRANSFERLINES_ILLEGAL"));
		}
		String query = String.format("transferLines=%s&points=[%s,%s]", jsonConverter.toFormatedObject(lines),
				jsonConverter.toFormatedObject(start), jsonConverter.toFormatedObject(end));
		return requestGuide(query);
	}

	@Override
	public TransferGuide findTransferPath(long startStopID, long endStopID, TransferLine[] lines) {
		if (lines == null || lines.length == 0 || (lines.length == 1 && lines[0] == null)) {
			throw new IllegalArgumentException(resourceManager.getMessage("RTTP_FINDTRANSFERLINES_ILLEGAL"));
		}
		String query = String.format("transferLines=%s&points=[%d,%d]", jsonConverter.toFormatedObject(lines),
				startStopID, endStopID);
		return requestGuide(query);
	}

	@Override
	public String getName() {
		// A null or blank name triggers a fetch of the service list, and only the name of element
		// 0 is kept. An empty array, or an element without "name", raises a JSONException that
		// becomes ServiceRuntimeException.
		if (name == null || name.trim().length() == 0) {
			String url = serviceRoot + servicePath + ".json";
			Request request = new Request(Method.GET, url);
			try {
				String text = this.executeRequestForText(request, CacheModel.WHENDISCONNECTED);
				name = (new JSONArray(text)).getJSONObject(0).getString("name");
			} catch (RestRequestException e) {
				handleExeption(e);
			} catch (JSONException e) {
				throw new ServiceRuntimeException(resourceManager.getMessage("RTTP_DECODERENTITY_JSONEXCEPTION"), e);
			}
		}
		return name;
	}

	@Override
	public TransferStopInfo[] findStopsByKeyWord(String keyWord, boolean flag) {
		// Example: keyword "bus stop" with flag true is encoded to "bus+stop", rewritten to
		// "bus%20stop", and requested as ".../stops/keyword/bus%20stop.json?returnPosition=true".
		if (keyWord == null || keyWord.length() == 0) {
			throw new IllegalArgumentException(resourceManager.getMessage("RTTP_CHECK_PARAM_NULL", "keyWord"));
		}
		TransferStopInfo[] stops = null;
		StringBuilder builder = new StringBuilder();
		builder.append(this.serviceRoot + servicePath + "/" + getName() + "/stops/keyword");

		String format = "/%s.json?returnPosition=%s";
		String encodingKeyword = "";
		String lowerCharset = "utf-8";
		try {
			encodingKeyword = URLEncoder.encode(keyWord, lowerCharset);
			if (encodingKeyword.contains(" ")) {
				encodingKeyword = encodingKeyword.replace(" ", "%20");
			}
			if (encodingKeyword.contains("+")) {
				encodingKeyword = encodingKeyword.replace("+", "%20");
			}
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 encoding throws, the raw keyword is put in the path as-is.
			encodingKeyword = keyWord;
		}
		String relativePath = String.format(format, encodingKeyword, String.valueOf(flag));
		builder.append(relativePath);

		Request request = new Request(Method.GET, builder.toString());
		try {
			String text = this.executeRequestForText(request, true);
			JSONArray array = new JSONArray(text);
			// The result array has one slot per JSON element. After a request failure, null is
			// returned if handleExeption returns.
			stops = new TransferStopInfo[array.length()];
			for (int i = 0; i < array.length(); i++) {
				TransferStopInfo stop = jsonDecoder.toObject(array.getString(i), TransferStopInfo.class);
				stops[i] = stop;
			}

		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(resourceManager.getMessage("RTTP_DECODERENTITY_JSONEXCEPTION"), e);
		}
		return stops;
	}

	/**
	 * Same URL normalization as the other REST providers: trim, strip trailing slashes, and keep
	 * the old serviceRoot (null at first) when nothing is left, after logging an error.
	 */
	private void applySetting(RestTrafficTransferAnalystProviderSetting setting) {
		this.setting = setting;
		super.init(this.setting);
		if (setting.restServiceRootURL == null || setting.restServiceRootURL.trim().length() == 0) {
			logger.error(resourceManager.getMessage("RTTP_INIT_URL_NULL"));
			return;
		}
		String tempUrl = setting.restServiceRootURL.trim();
		while (tempUrl.endsWith("/")) {
			tempUrl = tempUrl.substring(0, tempUrl.length() - 1);
		}
		if (tempUrl.length() == 0) {
			logger.error(resourceManager.getMessage("RTTP_INIT_URL_NULL"));
			return;
		}
		this.serviceRoot = tempUrl;
	}

	/**
	 * 请求换乘方案
	 */
	@SuppressWarnings("javadoc")
	private TransferSolutions requestSolutions(String query) {
		StringBuilder builder = new StringBuilder();
		String uri = serviceRoot + servicePath + "/" + getName() + "/solutions" + ".json" + queryPrefix;
		builder.append(uri);
		builder.append(query);
		// Starts as an empty TransferSolutions, so a request failure that handleExeption returns
		// from yields an empty object rather than null.
		TransferSolutions result = new TransferSolutions();
		Request request = new Request(Method.GET, builder.toString());
		try {
			String json = this.executeRequestForText(request, true);
			result = jsonDecoder.toObject(json, TransferSolutions.class);
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(resourceManager.getMessage("RTTP_DECODERENTITY_JSONEXCEPTION"), e);
		}
		return result;
	}

	@SuppressWarnings("javadoc")
	private TransferGuide requestGuide(String query) {
		// transferLines=line1,line2&points=start,end
		StringBuilder builder = new StringBuilder();
		String uri = serviceRoot + servicePath + "/" + getName() + "/path" + ".json" + queryPrefix + query;
		builder.append(uri);
		Request request = new Request(Method.GET, builder.toString());
		// Unlike requestSolutions, this stays null when a request failure is passed to
		// handleExeption and it returns.
		TransferGuide transferGuide = null;
		try {
			String json = this.executeRequestForText(request, true);
			transferGuide = jsonDecoder.toObject(json, TransferGuide.class);
		} catch (RestRequestException e) {
			handleExeption(e);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(resourceManager.getMessage("RTTP_DECODERENTITY_JSONEXCEPTION"), e);
		}
		return transferGuide;

	}
}
