/*
 * Shared serializable settings for REST-backed providers: the service root URL, whether to cache
 * and with which ehcache CacheConfiguration, plus a token and an HTTP referer. Subclasses in the
 * providers package add per-service fields, and the getters return the public fields unchanged.
 */
package com.torrerio.services.components.spi;

import java.io.Serializable;

import net.sf.ehcache.config.CacheConfiguration;

/**
 * REST 服务提供者的公共配置。
 */
public class RestProviderSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * REST 服务根地址，如 http://localhost:8090/rest。
     */
    public String restServiceRootURL;

    public boolean useCache;

    /**
     * 缓存配置，为 null 时使用默认配置。
     */
    public CacheConfiguration cacheConfig;

    public String token;

    public String httpReferer;

    public String getRestServiceRootURL() {
        return restServiceRootURL;
    }

    public boolean getUseCache() {
        return useCache;
    }

    public CacheConfiguration getCacheConfig() {
        return cacheConfig;
    }

    public String getToken() {
        return token;
    }

    public String getHTTPReferer() {
        return httpReferer;
    }
}
