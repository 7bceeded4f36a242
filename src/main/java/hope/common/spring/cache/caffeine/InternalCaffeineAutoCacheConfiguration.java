package hope.common.spring.cache.caffeine;

import hope.common.spring.cache.HopeCacheProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.cache.autoconfigure.CacheProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Makes the Spring cache manager a CaffeineAutoCacheManager on the Hope cache properties, with
 * spring.cache.cache-names as its fixed names when some are given.
 */
@Configuration(proxyBeanMethods = false)
public class InternalCaffeineAutoCacheConfiguration {
    protected final HopeCacheProperties hopeCacheProperties;

    public InternalCaffeineAutoCacheConfiguration(HopeCacheProperties hopeCacheProperties) {
        this.hopeCacheProperties = hopeCacheProperties;
    }

    @Bean
    @ConditionalOnMissingBean
    CaffeineAutoCacheManager cacheManager(final CacheProperties cacheProperties) {
        CaffeineAutoCacheManager cacheManager = new CaffeineAutoCacheManager(this.hopeCacheProperties);
        cacheManager.setAllowNullValues(this.hopeCacheProperties.isAllowNullValues());
        if (!cacheProperties.getCacheNames().isEmpty()) {
            cacheManager.setCacheNames(cacheProperties.getCacheNames());
        }
        return cacheManager;
    }
}
