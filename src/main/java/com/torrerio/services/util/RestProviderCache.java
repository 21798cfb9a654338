/*
 * Caches response bytes in a dedicated Ehcache, keyed by a string built from the request method,
 * resource reference and body text. The key is computed once per request and stored in the request
 * attributes, so later getCache and cache calls on the same request reuse it even after the body
 * can no longer be read. Call remember before the request is sent, and call close to shut down the
 * cache manager.
 */
package com.torrerio.services.util;

import java.io.IOException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.restlet.Request;
import org.restlet.representation.Representation;

/**
 * REST 服务提供者的响应缓存，以请求的方法、地址和请求体为键缓存响应内容。
 */
public class RestProviderCache {

    private static final String KEY_ATTRIBUTE = RestProviderCache.class.getName() + ".key";

    private final CacheManager cacheManager;
    private final Cache cache;

    public RestProviderCache(String restServiceRootURL, CacheConfiguration cacheConfig) {
        // The identity hash makes the names of separate instances in one JVM usually differ, so
        // their caches and managers do not clash.
        String name = "RestProviderCache-" + System.identityHashCode(this);
        // The default allows 1000 heap entries for 600 seconds each. A supplied configuration is
        // cloned, so renaming it leaves the caller's object unchanged.
        CacheConfiguration config = cacheConfig == null ? new CacheConfiguration().maxEntriesLocalHeap(1000)
                .timeToLiveSeconds(600) : cacheConfig.clone();
        config.setName(name);
        cacheManager = new CacheManager(new Configuration().name(name + "@" + restServiceRootURL).updateCheck(false));
        cache = new Cache(config);
        cacheManager.addCache(cache);
    }

    public byte[] getCache(Request request) {
        Element element = cache.get(key(request));
        return element == null ? null : (byte[]) element.getObjectValue();
    }

    public void cache(Request request, byte[] content) {
        cache.put(new Element(key(request), content));
    }

    public void clearCache() {
        cache.removeAll();
    }

    public void close() {
        cacheManager.shutdown();
    }

    /**
     * 在请求发出之前记下它的键：请求发出后请求体已被释放。
     */
    public void remember(Request request) {
        key(request);
    }

    private String key(Request request) {
        String key = (String) request.getAttributes().get(KEY_ATTRIBUTE);
        if (key != null) {
            return key;
        }
        String body = "";
        Representation entity = request.getEntity();
        // Transient entities can be read only once, so their body is left out and the key uses
        // just the method and the reference.
        if (entity != null && !entity.isTransient()) {
            try {
                body = entity.getText();
            } catch (IOException e) {
                // If reading fails, the entity's identity hash is used as the body text, which
                // keeps the key tied to that entity.
                body = String.valueOf(System.identityHashCode(entity));
            }
        }
        // Example: a POST to /maps/x with body {} gives "POST /maps/x", a newline, then "{}".
        key = request.getMethod() + " " + request.getResourceRef() + "\n" + body;
        request.getAttributes().put(KEY_ATTRIBUTE, key);
        return key;
    }
}
