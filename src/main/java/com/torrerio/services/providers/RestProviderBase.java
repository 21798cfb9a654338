/*
 * Sends Restlet HTTP requests for subclasses and returns the response body as bytes, text, a
 * decoded object, a list or a stream. Every execute variant funnels into
 * executeRequestForByteArray(Request, CacheModel), which escapes brackets in the URL, adds auth
 * and proxy-node query parameters, may answer from or store into a RestProviderCache, and
 * otherwise calls a lazily built Client. Decoding is chosen by the path extension: ".java" goes
 * through JavaStreamConverter, ".json" through JsonDecoder, and any other extension yields null.
 * Settings come from the subclass and are loaded lazily on the first cache check. Non-success
 * responses become RestRequestException, which handleExeption maps to unchecked exceptions.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.spi.Disposable;
import com.torrerio.services.components.spi.RestProviderSetting;
import com.torrerio.services.components.spi.ServiceRuntimeException;
import com.torrerio.services.rest.MethodResult;
import com.torrerio.services.rest.decoders.JsonDecoder;
import com.torrerio.services.rest.util.JavaStreamConverter;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.RestProviderCache;
import com.torrerio.services.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.slf4j.cal10n.LocLogger;

public abstract class RestProviderBase implements Disposable {

    /**
     * Static, so one lock is shared by every instance; it only guards the double-checked creation
     * of each instance's own client in getClient.
     */
    public static final ReentrantLock lock = new ReentrantLock();

    protected static final ResourceManager message = new ResourceManager("com.torrerio.services.providers.RestProviderBaseResource");
    protected static final LocLogger logger = LogUtil.getLocLogger(RestProviderBase.class, message);

    protected static final JavaStreamConverter javaConverter = new JavaStreamConverter();
    protected static final JsonDecoder jsonDecoder = new JsonDecoder();

    protected static final String JSON_POSTFIX = ".json";
    protected static final String JAVA_POSTFIX = ".java";

    protected final JsonConverter jsonConverter = new JsonConverter();
    private static final int MAX_RETRY_COUNT = 30;
    // 视为网络断开、改从缓存读取的状态码
    private static final int[] RETRYABLE_STATUS_CODES = new int[] {408, 504, 1001};
    //最后一次失败的时间
    private long lastFailureTime = 0;
    
    
    /**
     * The URL is re-parsed with java.net.URI after escaping, so braces and brackets are
     * percent-encoded first; for example "?ids=[1,2]" becomes "?ids=%5B1,2%5D". Any remaining
     * syntax error surfaces as an unchecked IllegalArgumentException, not as RestRequestException.
     */
    private static void encodeUrlBrackets(Request requestBase) {
        String link = requestBase.getResourceRef().toString();
        link = StringUtils.replaceEach(link, new String[] { "{", "}" }, new String[] { "%7B", "%7D" });
        link = StringUtils.replaceEach(link, new String[] { "[", "]" }, new String[] { "%5B", "%5D" });

        try {
            requestBase.setResourceRef(new URI(link).toString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * The boolean overloads map false to NOT and true to ALWAYS, so WHENDISCONNECTED is reachable
     * only through the CacheModel overloads.
     */
    public enum CacheModel {
        /**
         * 不缓存，等同于useCache==false
         */
        NOT,

        /**
         * 总是缓存
         */
        ALWAYS,

        /**
         * 根据网络情况进行缓存读取，如果网络完好，使用RestRequest,否则使用缓存
         */
        WHENDISCONNECTED;
    }

    /**
     * Client stop failures are logged rather than thrown, so the cache is still closed afterwards.
     */
    @Override
    public void dispose() {
        if (client != null) {
            try {
                client.stop();
            } catch (Exception exp) {
                logger.error(message.getMessage("STOP_CLIENT_EXCEPTION", exp.getMessage()));
            }
        }

        // 关闭缓存
        if (cache != null) {
            cache.close();
        }
    }

    // 缓存清空
    public void clearCache() {
        // The cache exists only after init ran with useCache set, so before that this does
        // nothing.
        if (null != cache) {
            cache.clearCache();
        }
    }

    /**
     * A null setting leaves the current state untouched, and isCacheEnabled will try again on its
     * next call.
     */
    protected void init(RestProviderSetting setting) {
        if (setting == null) {
            return;
        }
        this.setting = setting;
        // 创建缓存
        if (setting.getUseCache()) {
            cache = new RestProviderCache(setting.getRestServiceRootURL(), setting.getCacheConfig());
        }
    }

    protected String executeRequestForText(Request requestBase) throws RestRequestException {
        return executeRequestForText(requestBase, false);
    }

    protected String executeRequestForText(Request requestBase, boolean useCache) throws RestRequestException {
        byte[] results = executeRequestForByteArray(requestBase, useCache);
        try {
            // The IOException catch covers the checked UnsupportedEncodingException this String
            // constructor declares.
            return new String(results, CHARSET_NAME);
        } catch (IOException e) {
            throw new RestRequestException(e);
        }
    }

    protected String executeRequestForText(Request requestBase, CacheModel cacheModel) throws RestRequestException {

        byte[] results = executeRequestForByteArray(requestBase, cacheModel);
        try {
            return new String(results, CHARSET_NAME);
        } catch (IOException e) {
            throw new RestRequestException(e);
        }
    }

    protected <T> T executeRequest(final Request requestBase, final Class<T> returnType) throws RestRequestException {

        return executeRequest(requestBase, returnType, false);
    }

    protected <T> T executeRequest(final Request requestBase, final Class<T> returnType, boolean useCache)
            throws RestRequestException {

        CacheModel cacheModel = CacheModel.NOT;
        if (useCache) {
            cacheModel = CacheModel.ALWAYS; // 根据参数来
        }

        return executeRequest(requestBase, returnType, cacheModel);
    }

    /**
     * The bytes are fetched before the extension is checked, so a path ending in neither ".java"
     * nor ".json" still costs a full request and then returns null.
     */
    protected <T> T executeRequest(final Request requestBase, final Class<T> returnType, CacheModel cacheModel)
            throws RestRequestException {

        byte[] results = executeRequestForByteArray(requestBase, cacheModel);
        T t = null;
        String extension = getRequestExtension(requestBase);

        try {
            if (extension.equals(JAVA_POSTFIX)) {
                InputStream inputStream = new ByteArrayInputStream(results);
                t = javaConverter.toObject(inputStream, returnType);

            } else if (extension.equals(JSON_POSTFIX)) {
                String result = new String(results, CHARSET_NAME);
                t = jsonDecoder.toObject(result, returnType);

            }
        } catch (IOException e) {
            throw new RestRequestException(e);
        } catch (JSONException e) {
            throw new RestRequestException(e);
        }

        return t;
    }

    protected byte[] executeRequestForByteArray(Request requestBase) throws RestRequestException {

        return executeRequestForByteArray(requestBase, false);
    }

    protected byte[] executeRequestForByteArray(Request requestBase, boolean useCache) throws RestRequestException {

        CacheModel cacheModel = CacheModel.NOT;
        if (useCache) {
            cacheModel = CacheModel.ALWAYS;// 根据参数来
        }
        return executeRequestForByteArray(requestBase, cacheModel);
    }

    protected byte[] executeRequestForByteArray(Request requestBase, CacheModel cacheModel)
            throws RestRequestException {

        // Runs before the copy below, so the escaped URL is what gets sent and cached.
        encodeUrlBrackets(requestBase);

        addAuthParameters(requestBase);
        // The copy is taken after auth parameters but before the proxy node is added, so cache
        // entries include the token but do not vary by currentProxyNode.
        Request originalRequest = new Request(requestBase);

        addProxyNodeParameter(requestBase);


        // Covers a setting that was loaded with useCache but whose cache has not been built yet.
        if ((this.isCacheEnabled())  && (cache == null )) {
            init(this.getRestProviderSetting());
        }
        //尝试缓存获取
        if (this.isCacheEnabled()) {
            this.cache.remember(originalRequest);
            byte results[] = null;
            // 当设置为总是缓存时，直接去缓存读
            if (cacheModel == CacheModel.ALWAYS) {
                // ALWAYS tries the cache before the network; a null or empty result falls through
                // to a real request.
                results = this.cache.getCache(originalRequest);
            }
            // 当设置为网络状态非良好时，且最后失败时间不超过半小时
            else if (cacheModel == CacheModel.WHENDISCONNECTED && lastFailureTime > 0
                    && System.currentTimeMillis() - lastFailureTime < 1000 * 60 * 30) {
                // Within 30 minutes (1,800,000 ms) of the last retryable failure, reads go to the
                // cache first; for example, a failure at 10:00 serves a request at 10:20 from
                // cache, but one at 10:31 goes to the network.
                results = this.cache.getCache(originalRequest);
            }
            if (ArrayUtils.isNotEmpty(results)) {
                return results;
            }
        }

        Response response = null;
        Representation representation = null;
        InputStream inputStream = null;

        try {
            response = getClient().handle(requestBase);
            // Throws RestRequestException for any non-success status, which leads to the cache
            // fallback below.
            checkResponseStatus(requestBase.getResourceRef().getPath(), response);
            representation = response.getEntity();
            inputStream = representation.getStream();
            byte[] results = readBytes(inputStream);

            // 统一缓存
            // 当参数为总是使用缓存和网络状态非良好时，需要缓存
            if (cacheModel == CacheModel.ALWAYS || cacheModel == CacheModel.WHENDISCONNECTED) {
                // NOT never stores, so switching a call to ALWAYS later only finds entries written
                // by ALWAYS or WHENDISCONNECTED calls.
                if (this.isCacheEnabled()) {
                    // 先缓存后处理返回流
                    cache.cache(originalRequest, results);
                }
            }

            // 请求成功则复位lastFailureTime
            lastFailureTime = 0;

            return results;
        } catch (IOException e) {
            // I/O failures carry no status code, so they never trigger the cache fallback.
            throw new RestRequestException(e);
        } catch (RestRequestException e) {

            // 当设置为网络非良好状态时，去缓存获取数据返回
            if (cacheModel == CacheModel.WHENDISCONNECTED && ArrayUtils.contains(RETRYABLE_STATUS_CODES, e.code)
                    && this.isCacheEnabled()) {
                // Recording the failure time makes later WHENDISCONNECTED calls read the cache
                // first for the next 30 minutes, until one succeeds and resets it.
                lastFailureTime = System.currentTimeMillis();
                byte[] results = cache.getCache(originalRequest);
                if(null == results) {
                    // Wrapping sets the exception field, so handleExeption reports a cache miss
                    // after a timeout as an internal error, not by status code.
                    throw new RestRequestException(e);
                }
                return results;
            } else {
                throw e;
            }

        } finally {
            // The stream, the representation and the response are each released even on failure.
            IOUtils.closeQuietly(inputStream);

            if (representation != null) {
                // representation.getStream()后如果不消费，就需要调用该方法释放
                representation.release();
            }
            releaseResponse(response);

        }

    }

    protected <T> List<T> executeRequestForList(final Request requestBase, Class<T> listElementType)
            throws RestRequestException {

        return executeRequestForList(requestBase, listElementType, false);
    }

    protected <T> List<T> executeRequestForList(final Request requestBase, Class<T> listElementType, boolean useCache)
            throws RestRequestException {

        CacheModel cacheModel = CacheModel.NOT;
        if (useCache) {
            cacheModel = CacheModel.ALWAYS; // 根据参数来
        }

        return executeRequestForList(requestBase, listElementType, cacheModel);
    }

    /**
     * In the ".java" branch the whole List is deserialised and listElementType is not used; in the
     * JSON branch every decoding failure is wrapped.
     */
    protected <T> List<T> executeRequestForList(final Request requestBase, final Class<T> listElementType,
            CacheModel cacheModel) throws RestRequestException {
        String extension = getRequestExtension(requestBase);
        byte[] results = executeRequestForByteArray(requestBase, cacheModel);
        List<T> list = null;
        if (extension.equals(JAVA_POSTFIX)) {
            InputStream inputStream = new ByteArrayInputStream(results);
            list = javaConverter.toObject(inputStream, List.class);
        } else if (extension.equals(JSON_POSTFIX)) {
            try {
                String result = new String(results, CHARSET_NAME);
                list = jsonDecoder.toList(result, listElementType);
            } catch (Exception e) {
                throw new RestRequestException(e);
            }
        }

        return list;
    }

    protected InputStream executeRequestForStream(Request requestBase) throws RestRequestException {
        return executeRequestForStream(requestBase, false);
    }

    protected InputStream executeRequestForStream(Request requestBase, boolean useCache) throws RestRequestException {
        byte[] results = executeRequestForByteArray(requestBase, useCache);
        return new ByteArrayInputStream(results);
    }

    /**
     * The body is fully read into memory first, so the returned stream needs no closing of network
     * resources.
     */
    protected InputStream executeRequestForStream(Request requestBase, CacheModel cacheModel)
            throws RestRequestException {
        byte[] results = executeRequestForByteArray(requestBase, cacheModel);
        return new ByteArrayInputStream(results);
    }

    protected String rectifyRestServiceRootURL(String restRootURL) {
        String url = restRootURL.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private byte[] readBytes(InputStream inputStream) throws IOException {
        return IOUtils.toByteArray(inputStream);
    }

    private void releaseResponse(Response response) {
        if (response != null) {
            response.release();
        }
    }

    /**
     * The error code and message are chosen in order: no entity keeps the HTTP code with a
     * localized message; ".java" takes both from MethodResult; ".json" keeps the HTTP code and
     * reads "error.errorMsg" or a top-level "errorMsg"; any other extension uses the status
     * description.
     */
    private void checkResponseStatus(String resourcePath, Response response) throws RestRequestException {
        Status status = response.getStatus();
        if (status.isSuccess()) {
            return;
        }

        String requestExtension = getExtension(resourcePath);
        String errorMessage = status.getDescription();
        int code = status.getCode();
        // 没有响应实体时，直接按状态码报错
        if (response.getEntity() == null) {
            throw new RestRequestException(code, message.getMessage("REQUEST_NOT_SUCCESS", code, errorMessage,
                    response.getRequest().getResourceRef().toString()), null);
        }

        if (requestExtension.equals(JAVA_POSTFIX)) {
            Representation entity = response.getEntity();
            if (entity == null) {
                throw new RestRequestException(code, message.getMessage("REQUEST_NOT_SUCCESS", code, errorMessage,
                        response.getRequest().getResourceRef().toString()), null);
            }
            try {
                MethodResult methodResult = javaConverter.toObject(entity.getStream(), MethodResult.class);
                if (methodResult != null) {
                    errorMessage = methodResult.getError().getErrorMsg();
                    code = methodResult.getError().getCode();
                }

            } catch (IOException e) {
                // 打印日志
                logger.error(e.getMessage());
            } finally {
                entity.release();
            }

        } else if (requestExtension.equals(JSON_POSTFIX)) {
            // getString also throws JSONException when "errorMsg" is missing, so a body without it
            // lands in the catch below.
            String content = response.getEntityAsText();
            if (content == null) {
                throw new RestRequestException(code, message.getMessage("REQUEST_NOT_SUCCESS", code, errorMessage,
                        response.getRequest().getResourceRef().toString()), null);
            }

            try {
                JSONObject statusJson = new JSONObject(content);
                if (statusJson.has("error")) {
                    errorMessage = statusJson.getJSONObject("error").getString("errorMsg");
                } else {
                    errorMessage = statusJson.getString("errorMsg");
                }
            } catch (JSONException e) {
                // The JSON cause is attached, so handleExeption treats this as an internal error
                // rather than by code.
                throw new RestRequestException(code, message.getMessage("REQUEST_NOT_SUCCESS", code, errorMessage,
                        response.getRequest().getResourceRef().toString()), e);
            }
        }

        throw new RestRequestException(code, errorMessage, null);

    }

    private String getRequestExtension(Request requestBase) {
        String resourcePath = requestBase.getResourceRef().getPath();
        return getExtension(resourcePath);
    }

    /**
     * The greedy leading ".*" makes the group start at the last dot, for example
     * "/map/Layers.JSON" gives ".json" and "/v1.0/data" gives ".0/data"; a path with no dot gives
     * ".html".
     */
    private String getExtension(String resourcePath) {
        String extension = ".html";

        Matcher matcher = URL_EXTENSION_PATTERN.matcher(resourcePath.trim());
        if (matcher.matches()) {
            extension = matcher.group(1).toLowerCase();
        }
        return extension;
    }

    /**
     * With no token, even the referer is left unset. An existing "token" or "ak" query parameter
     * is kept as is; otherwise hosts in AK_PARAMETER_HOSTS, matched exactly by host domain, get
     * "ak" and all others get "token".
     */
    private void addAuthParameters(Request requestBase) {
        String token = getToken();
        if (StringUtils.isEmpty(token)) {
            return;
        }

        String referer = getReferer();
        if (StringUtils.isNotEmpty(referer)) {
            requestBase.setReferrerRef(referer);
        }
        Form parameterMap = requestBase.getResourceRef().getQueryAsForm();

        if (parameterMap != null && (parameterMap.getNames().contains("token") || parameterMap.getNames().contains("ak"))) {
            return;
        }else if(ArrayUtils.contains(AK_PARAMETER_HOSTS, requestBase.getResourceRef().getHostDomain())){
            requestBase.getResourceRef().addQueryParameter("ak", token);
        }else {
            requestBase.getResourceRef().addQueryParameter("token", token);
        }

    }

    /**
     * An existing currentProxyNode parameter is never overwritten.
     */
    private void addProxyNodeParameter(Request requestBase) {

        Form parameterMap = requestBase.getResourceRef().getQueryAsForm();
        if (parameterMap != null && parameterMap.getNames().contains("currentProxyNode")) {
            return;
        } else {
            requestBase.getResourceRef().addQueryParameter("currentProxyNode", Tool.getProxyNode());
        }
    }


    /**
     * Double-checked locking; the second null check stops two threads that both saw null from each
     * creating a client. The client's context logger is switched off.
     */
    private Client getClient() {
        if (client == null) {
            lock.lock();
            try {
                if (client == null) {
                    client = new Client(new Context(), Protocol.HTTP);
                    client.getContext().getLogger().setLevel(Level.OFF);
                }
            } finally {
                lock.unlock();
            }
        }

        return client;
    }

    private String getToken() {
        RestProviderSetting setting = getRestProviderSetting();
        if (setting == null) {
            return null;
        }
        return setting.getToken();
    }

    private String getReferer() {
        RestProviderSetting setting = getRestProviderSetting();
        if (setting == null) {
            return null;
        }
        return setting.getHTTPReferer();
    }

    /**
     * Has the side effect of loading the setting and building the cache on first use; it returns
     * false while the subclass still returns a null setting.
     */
    private boolean isCacheEnabled() {

        if (setting == null) {
            init(this.getRestProviderSetting());

        }
        if (setting == null) {
            return false;
        }

        return setting.getUseCache();
    }

    /**
     * May return null; callers then treat the provider as having no token, no referer and the
     * cache off.
     */
    protected abstract RestProviderSetting getRestProviderSetting();

    /**
     * A wrapped cause wins over any code; code 400 becomes IllegalArgumentException with the
     * server message, other codes of 400 or more, such as 1001, become ServiceRuntimeException,
     * and codes below 400 with no cause return without throwing.
     */
    public void handleExeption(RestRequestException e) {
        if (e.exception != null) {
            // 没具体code的，都认为是内部错误
            throw new ServiceRuntimeException(e.exception);
        } else if (e.code >= 400) {
            switch (e.code) {
                case 400:
                    throw new IllegalArgumentException(e.errorMessage);
                default:
                    throw new ServiceRuntimeException(e);
            }
        }
    }

    /**
     * The single-argument constructor leaves code at 0 and errorMessage null, so only the cause
     * identifies the failure.
     */
    protected static class RestRequestException extends Exception {

        private static final long serialVersionUID = 1L;
        public int                code;
        public String             errorMessage;
        public Exception          exception;

        public RestRequestException(int code, String errorMessage, Exception exception) {
            super(errorMessage, exception);
            this.code = code;
            this.errorMessage = errorMessage;
            this.exception = exception;
        }

        public RestRequestException(Exception exception) {
            super(exception);
            this.exception = exception;
        }
    }

    /**
     * Used for both success bodies and JSON decoding, so responses are assumed to be UTF-8.
     */
    private static final String          CHARSET_NAME        = "UTF-8";
    // 转发地址的后缀规则检查
    private static final Pattern         URL_EXTENSION_PATTERN = Pattern.compile(".*((\\..*)\\??.*)$", Pattern.CASE_INSENSITIVE);

    // 使用ak而非token参数的主机
    private static final String[]          AK_PARAMETER_HOSTS = {"www.portal-a.example","www.portal-b.example","www.portal-c.example",
                                                                "maps.portal-d.example","web.portal-d.example"};

    /**
     * Volatile so the double-checked read in getClient sees a fully built client.
     */
    private volatile Client client = null;
    /**
     * Null until init runs with useCache enabled, and every cache call is guarded by
     * isCacheEnabled or a null check.
     */
    private RestProviderCache cache = null;
    /**
     * Filled lazily from getRestProviderSetting by init; it stays null while the subclass returns
     * null.
     */
    private RestProviderSetting setting = null;
}
