/*
 * Spring cache error handler driven by hope.cache.error-policy: a failed get, put, evict or clear
 * is logged and swallowed, or rethrown when its swallow flag is off. It is also the
 * CachingConfigurer that hands itself to Spring's caching, so no application code is needed.
 */
package hope.common.spring.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.annotation.CachingConfigurer;
import org.springframework.cache.interceptor.CacheErrorHandler;

public class HopeCacheErrorHandler implements CacheErrorHandler, CachingConfigurer {
    protected static final Logger logger = LoggerFactory.getLogger(HopeCacheErrorHandler.class);
    protected final HopeCacheProperties hopeCacheProperties;

    public HopeCacheErrorHandler(HopeCacheProperties hopeCacheProperties) {
        this.hopeCacheProperties = hopeCacheProperties;
    }

    @Override
    public CacheErrorHandler errorHandler() {
        return this;
    }

    @Override
    public void handleCacheGetError(RuntimeException exception, Cache cache, Object key) {
        handle(hopeCacheProperties.getErrorPolicy().swallowGetException, exception, "GET", cache, key);
    }

    @Override
    public void handleCachePutError(RuntimeException exception, Cache cache, Object key, Object value) {
        handle(hopeCacheProperties.getErrorPolicy().swallowPutException, exception, "PUT", cache, key);
    }

    @Override
    public void handleCacheEvictError(RuntimeException exception, Cache cache, Object key) {
        handle(hopeCacheProperties.getErrorPolicy().swallowEvictException, exception, "EVICT", cache, key);
    }

    @Override
    public void handleCacheClearError(RuntimeException exception, Cache cache) {
        handle(hopeCacheProperties.getErrorPolicy().swallowClearException, exception, "CLEAR", cache, null);
    }

    private void handle(boolean swallow, RuntimeException exception, String operation, Cache cache, Object key) {
        if (!swallow) {
            throw exception;
        }
        if (hopeCacheProperties.getErrorPolicy().logStackTraces) {
            logger.warn("FAIL_CACHE_{} {} {}", operation, cache.getName(), key, exception);
        } else {
            logger.warn("FAIL_CACHE_{} {} {}: {}", operation, cache.getName(), key, exception.toString());
        }
    }
}
