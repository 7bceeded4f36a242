/*
 * Builds a JSR-107 CacheManager from Spring Boot's jcache settings, then adds one Ehcache-backed
 * cache for each entry under the library's ehCache caches map. For each entry, the key and value
 * classes are loaded by name and resource tiers are taken from the cache or from the shared
 * section. A time-to-live expiry is applied, and the native config is wrapped for JCache. Any bad
 * entry stops startup with a CACHE_CONFIGURATION_ILLEGAL error. Registered
 * JCacheManagerCustomizers run only after every configured cache has been created.
 */
package hope.common.spring.cache.ehcache;

import hope.common.api.exceptions.HopeErrorDetailException;
import hope.common.spring.cache.DurationUtils;
import hope.common.spring.cache.HopeCacheProperties;
import hope.common.wire.errors.CacheErrorsEnum;

import java.io.IOException;
import java.util.Properties;

import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.spi.CachingProvider;

import org.ehcache.config.ResourceType;
import org.ehcache.config.ResourceUnit;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.impl.config.SizedResourcePoolImpl;
import org.ehcache.jsr107.Eh107Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.cache.autoconfigure.CacheProperties;
import org.springframework.boot.cache.autoconfigure.JCacheManagerCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

@Configuration(proxyBeanMethods = false)
public class InternalEhCacheAutoCacheConfiguration implements BeanClassLoaderAware {
    protected static final Logger logger = LoggerFactory.getLogger(InternalEhCacheAutoCacheConfiguration.class);
    protected final HopeCacheProperties hopeCacheProperties;
    /**
     * Spring sets this through setBeanClassLoader before the bean methods run. It is used both to
     * open the CacheManager and to load the key and value classes, so both see the same classes.
     */
    private ClassLoader beanClassLoader;

    public InternalEhCacheAutoCacheConfiguration(HopeCacheProperties hopeCacheProperties) {
        this.hopeCacheProperties = hopeCacheProperties;
    }

    /**
     * Registered only when the context has no other javax.cache CacheManager bean.
     */
    @Bean
    @ConditionalOnMissingBean
    CacheManager jCacheCacheManager(final CacheProperties cacheProperties, final ObjectProvider<javax.cache.configuration.Configuration<?, ?>> defaultCacheConfiguration, final ObjectProvider<JCacheManagerCustomizer> cacheManagerCustomizers) throws IOException {
        CacheManager jCacheCacheManager = createCacheManager(cacheProperties);
        HopeCacheProperties.EhCacheConfig ehCacheConfig = this.hopeCacheProperties.getEhCache();
        if (!ehCacheConfig.getCaches().isEmpty()) {
            // The names come from the map's own key set, so buildCacheConfig returns null here
            // only when a key maps to a null entry. The branch below reports that case.
            for (String cacheName: ehCacheConfig.getCaches().keySet()) {
                javax.cache.configuration.Configuration cacheConfig;
                try {
                    cacheConfig = this.buildCacheConfig(ehCacheConfig, cacheName);
                } catch (Exception e) {
                    logger.error("FAIL_GENERATE_EH_CACHE(EHCACHE) {}", cacheName, e);
                    throw HopeErrorDetailException.errorBuilder(CacheErrorsEnum.CACHE_CONFIGURATION_ILLEGAL)
                            .setMessage("cache configuration illegal for name: " + cacheName)
                            .setCause(e)
                            .build();
                }
                if (cacheConfig != null) {
                    logger.debug("EH_CACHE_CREATED {}", cacheName);
                    // By the JSR-107 contract, createCache fails if a cache with this name already
                    // exists, for example one defined in the provider config file.
                    jCacheCacheManager.createCache(cacheName, cacheConfig);
                } else {
                    logger.error("FAIL_CREATE_EH_CACHE(EHCACHE) {}", cacheName);
                    throw HopeErrorDetailException.errorBuilder(CacheErrorsEnum.CACHE_CONFIGURATION_ILLEGAL)
                            .setMessage("cache configuration for name cache missed: " + cacheName)
                            .build();
                }
            }
        }
        // Customizers run in their declared order on a manager that already holds the configured
        // caches.
        cacheManagerCustomizers.orderedStream().forEach(customizer -> customizer.customize(jCacheCacheManager));
        return jCacheCacheManager;
    }

    /**
     * Opens the manager at the configured config URI when one resolves. Otherwise it passes null,
     * which makes the provider use its default URI. No extra provider properties are passed.
     */
    private CacheManager createCacheManager(CacheProperties cacheProperties) throws IOException {
        CachingProvider cachingProvider = getCachingProvider(cacheProperties.getJcache().getProvider());
        Properties properties = new Properties();
        Resource configLocation = cacheProperties.resolveConfigLocation(cacheProperties.getJcache().getConfig());
        if (configLocation != null) {
            return cachingProvider.getCacheManager(configLocation.getURI(), this.beanClassLoader, properties);
        } else {
            return cachingProvider.getCacheManager(null, this.beanClassLoader, properties);
        }
    }

    /**
     * With no provider name, the JSR-107 default lookup is used, which fails if more than one
     * provider is on the classpath.
     */
    private CachingProvider getCachingProvider(String cachingProviderFqn) {
        if (StringUtils.hasText(cachingProviderFqn)) {
            return Caching.getCachingProvider(cachingProviderFqn);
        } else {
            return Caching.getCachingProvider();
        }
    }

    public void setBeanClassLoader(ClassLoader classLoader) {
        this.beanClassLoader = classLoader;
    }

    /**
     * Maps the library unit to Ehcache's units. ENTRIES counts entries rather than bytes, and any
     * value not listed, including MB, becomes megabytes.
     */
    private ResourceUnit switchUnit(final HopeCacheProperties.Unit unit) {
        return switch (unit) {
            case ENTRIES -> EntryUnit.ENTRIES;
            case B -> MemoryUnit.B;
            case KB -> MemoryUnit.KB;
            case GB -> MemoryUnit.GB;
            case TB -> MemoryUnit.TB;
            case PB -> MemoryUnit.PB;
            default -> MemoryUnit.MB;
        };
    }

    /**
     * Adds one sized pool for each tier that is not null, reassigning the result of every with()
     * call. Only the disk tier can be persistent; heap and off-heap are always non-persistent. The
     * flag reports whether any tier was added.
     */
    private ResourcePoolsBuilderResult resourceLimit(ResourcePoolsBuilder resourcePoolsBuilder, HopeCacheProperties.Heap heap, HopeCacheProperties.OffHeap offHeap, HopeCacheProperties.Disk disk) {
        boolean anyMatched = false;
        if (heap != null) {
            resourcePoolsBuilder = resourcePoolsBuilder.with(new SizedResourcePoolImpl(ResourceType.Core.HEAP, heap.getSize(), switchUnit(heap.getUnit()), false));
            anyMatched = true;
        }
        if (offHeap != null) {
            resourcePoolsBuilder = resourcePoolsBuilder.with(new SizedResourcePoolImpl(ResourceType.Core.OFFHEAP, offHeap.getSize(), switchUnit(offHeap.getUnit()), false));
            anyMatched = true;
        }
        if (disk != null) {
            resourcePoolsBuilder = resourcePoolsBuilder.with(new SizedResourcePoolImpl(ResourceType.Core.DISK, disk.getSize(), switchUnit(disk.getUnit()), disk.isPersistent()));
            anyMatched = true;
        }
        return new ResourcePoolsBuilderResult(resourcePoolsBuilder, anyMatched);
    }

    private javax.cache.configuration.Configuration buildCacheConfig(final HopeCacheProperties.EhCacheConfig cacheConfig, final String name) throws Exception {
        HopeCacheProperties.EhCache cache = cacheConfig.getCaches().get(name);
        if(cache == null) {
            // no cache name in configs
            return null;
        }

        // The class names are checked before any class loading, so a blank name gives its own
        // message instead of a class-not-found error.
        if (cache.getKeyClz() == null || cache.getKeyClz().isBlank()) {
            throw HopeErrorDetailException.errorBuilder(CacheErrorsEnum.CACHE_CONFIGURATION_ILLEGAL)
                    .setMessage("EhCache '" + name + "': 'keyClz' must be a fully-qualified class name but was blank")
                    .build();
        }
        if (cache.getValueClz() == null || cache.getValueClz().isBlank()) {
            throw HopeErrorDetailException.errorBuilder(CacheErrorsEnum.CACHE_CONFIGURATION_ILLEGAL)
                    .setMessage("EhCache '" + name + "': 'valueClz' must be a fully-qualified class name but was blank")
                    .build();
        }

        // Resolve key and value classes from FQN strings
        Class<?> keyClass;
        try {
            // Loads through the bean class loader kept for the manager, which sees the application's
            // classes.
            keyClass = Class.forName(cache.getKeyClz(), true, this.beanClassLoader);
        } catch (ClassNotFoundException e) {
            throw HopeErrorDetailException.errorBuilder(CacheErrorsEnum.CACHE_CONFIGURATION_ILLEGAL)
                    .setMessage("EhCache '" + name + "': keyClz class not found: '" + cache.getKeyClz()
                            + "'. Verify the fully-qualified class name in hope.cache.ehCache.caches." + "["+ name +"].keyClz")
                    .setCause(e)
                    .build();
        }
        Class<?> valueClass;
        try {
            // Uses the same loader as the key class. Passing true runs the class's static
            // initialisers now.
            valueClass = Class.forName(cache.getValueClz(), true, this.beanClassLoader);
        } catch (ClassNotFoundException e) {
            throw HopeErrorDetailException.errorBuilder(CacheErrorsEnum.CACHE_CONFIGURATION_ILLEGAL)
                    .setMessage("EhCache '" + name + "': valueClz class not found: '" + cache.getValueClz()
                            + "'. Verify the fully-qualified class name in hope.cache.ehCache.caches." + "["+ name +"].valueClz")
                    .setCause(e)
                    .build();
        }

        ResourcePoolsBuilder resourcePoolsBuilder = ResourcePoolsBuilder.newResourcePoolsBuilder();
        ResourcePoolsBuilderResult result = this.resourceLimit(resourcePoolsBuilder, cache.getHeap(), cache.getOffHeap(), cache.getDisk());
        // Tiers set on the cache take full precedence. The shared tiers are used only when the
        // cache sets none at all, and the two are never merged. For example, a cache with only
        // heap set, under a shared heap-and-disk setting, gets just its own heap. The fallback
        // passes the original builder again, which has had no tiers added to it.
        if (!result.updated) result = this.resourceLimit(resourcePoolsBuilder, cacheConfig.getHeap(), cacheConfig.getOffHeap(), cacheConfig.getDisk());
        resourcePoolsBuilder = result.builder;

        // Time-to-live means each entry expires a fixed time after it is created or updated,
        // whatever reads happen. This differs from the access-based expiry used by the Caffeine
        // manager.
        CacheConfigurationBuilder ccb = CacheConfigurationBuilder.newCacheConfigurationBuilder(
                keyClass, valueClass, resourcePoolsBuilder
        ).withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(DurationUtils.duration(DurationUtils.DEFAULT_5_MINUTES, cache.getDuration(), cacheConfig.getDuration())));

        // Wraps the native Ehcache config so the JSR-107 manager's createCache accepts it.
        return Eh107Configuration.fromEhcacheCacheConfiguration(ccb.build());
    }

    /**
     * Carries the builder together with whether resourceLimit added any tier; buildCacheConfig
     * uses that flag to choose the shared-tier fallback.
     */
    record ResourcePoolsBuilderResult (ResourcePoolsBuilder builder, Boolean updated) {}

}
