/*
 * Runs a Spring context with EnableEhcacheCaching over the Ehcache JCache provider and checks the
 * caches built from the hope.cache.eh-cache properties. Each cache's runtime configuration is read
 * back through Eh107Configuration, and its resource tiers, sizes and expiry are compared with the
 * global and per-cache settings. A bad key or value class must stop startup with
 * CACHE_CONFIGURATION_ILLEGAL and name the cache. Key classes must load through the context's
 * class loader. The provider is closed after each test, so no cache manager carries over into the
 * next.
 */
package hope.common.spring.cache.ehcache;

import static org.assertj.core.api.Assertions.assertThat;

import hope.common.api.exceptions.HopeErrorDetailException;
import hope.common.wire.errors.CacheErrorsEnum;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.cache.CacheManager;
import javax.cache.Caching;

import org.ehcache.config.CacheRuntimeConfiguration;
import org.ehcache.config.ResourcePools;
import org.ehcache.config.ResourceType;
import org.ehcache.config.SizedResourcePool;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.jsr107.Eh107Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.jcache.JCacheCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class EhcacheCachingTest {
    private static final String PROVIDER = "org.ehcache.jsr107.EhcacheCachingProvider";

    /**
     * Every context gets a 50-entry heap and typed users and orders caches. Each test adds or
     * overrides properties on top of these.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class)
            .withPropertyValues("spring.cache.jcache.provider=" + PROVIDER, "hope.cache.eh-cache.heap.size=50",
                    "hope.cache.eh-cache.caches.users.key-clz=java.lang.String",
                    "hope.cache.eh-cache.caches.users.value-clz=java.lang.String",
                    "hope.cache.eh-cache.caches.orders.key-clz=java.lang.Long",
                    "hope.cache.eh-cache.caches.orders.value-clz=java.lang.String");

    @Test
    void cacheableMethodIsServedByEhcache() {
        runner.run(context -> {
            Service service = context.getBean(Service.class);
            assertThat(service.users("a")).isEqualTo("a1");
            assertThat(service.users("a")).isEqualTo("a1");
            // calls stays at 1 because the second call was served from the cache.
            assertThat(service.calls()).isEqualTo(1);
            assertThat(context.getBean(org.springframework.cache.CacheManager.class)).isInstanceOf(JCacheCacheManager.class);
            // The javax.cache cache named users holds the same entry, which shows the Spring cache
            // is backed by it.
            assertThat(context.getBean(CacheManager.class).getCache("users").get("a")).isEqualTo("a1");
        });
    }

    @Test
    void eachCacheTakesItsOwnTiersAndDurationElseTheGlobalOnes() {
        runner.withPropertyValues("hope.cache.eh-cache.off-heap.size=2",
                "hope.cache.eh-cache.duration=7", "hope.cache.eh-cache.caches.users.heap.size=10",
                "hope.cache.eh-cache.caches.users.duration=2").run(context -> {
                    CacheRuntimeConfiguration<String, String> users = runtime(context.getBean(CacheManager.class), "users");
                    // users sets its own heap, so it has no off-heap tier even though the global
                    // off-heap size is 2. Per-cache tiers replace the global ones rather than
                    // merging with them.
                    assertThat(users.getResourcePools().getResourceTypeSet()).containsExactly(ResourceType.Core.HEAP);
                    assertThat(pool(users.getResourcePools(), ResourceType.Core.HEAP).getSize()).isEqualTo(10);
                    // The users duration of 2 becomes two minutes of expiry from creation.
                    assertThat(users.getExpiryPolicy().getExpiryForCreation("k", "v")).isEqualTo(Duration.ofMinutes(2));

                    // orders has no tiers or duration of its own, so it takes the global 50-entry
                    // heap, the 2 MB off-heap tier and the 7-minute duration.
                    CacheRuntimeConfiguration<Long, String> orders = runtime(context.getBean(CacheManager.class), "orders");
                    SizedResourcePool heap = pool(orders.getResourcePools(), ResourceType.Core.HEAP);
                    SizedResourcePool offHeap = pool(orders.getResourcePools(), ResourceType.Core.OFFHEAP);
                    assertThat(heap.getSize()).isEqualTo(50);
                    assertThat(heap.getUnit()).isEqualTo(EntryUnit.ENTRIES);
                    assertThat(offHeap.getSize()).isEqualTo(2);
                    assertThat(offHeap.getUnit()).isEqualTo(MemoryUnit.MB);
                    assertThat(orders.getExpiryPolicy().getExpiryForCreation(1L, "v")).isEqualTo(Duration.ofMinutes(7));
                });
    }

    @Test
    void badEntryStopsStartupNamingTheCache() {
        // An empty key-clz for orders must stop startup with an error naming orders.
        runner.withPropertyValues("hope.cache.eh-cache.caches.orders.key-clz=").run(context -> assertIllegal(context.getStartupFailure(), "orders"));
        // A value class that cannot be loaded does the same for users.
        runner.withPropertyValues("hope.cache.eh-cache.caches.users.value-clz=no.such.Clz").run(context -> assertIllegal(context.getStartupFailure(), "users"));
    }

    @Test
    void keyClassIsLoadedThroughTheApplicationClassLoader() {
        // A proxy class is defined in the child loader alone, as an application's class under a restart loader.
        ClassLoader child = new URLClassLoader(new URL[0], getClass().getClassLoader());
        // The proxy's class exists only in the child loader, so finding it by name works only if
        // the configuration loads classes through the context's loader.
        Class<?> keyClass = Proxy.newProxyInstance(child, new Class<?>[] {Serializable.class}, (proxy, method, args) -> null).getClass();
        runner.withClassLoader(child).withPropertyValues("hope.cache.eh-cache.caches.orders.key-clz=" + keyClass.getName())
                .run(context -> assertThat(runtime(context.getBean(CacheManager.class), "orders").getKeyType()).isEqualTo(keyClass));
    }

    @AfterEach
    void closeManagersLeftByFailedStartups() {
        // A failed startup can leave cache managers open in the provider. Closing the provider
        // keeps the next test from reusing them.
        Caching.getCachingProvider(PROVIDER).close();
    }

    /**
     * Startup failures wrap the configuration error, so the cause chain is walked to the first
     * HopeErrorDetailException before its code and message are checked.
     */
    private static void assertIllegal(Throwable failure, String name) {
        Throwable cause = failure;
        while (!(cause instanceof HopeErrorDetailException)) {
            cause = cause.getCause();
        }
        assertThat(((HopeErrorDetailException) cause).getError()).isEqualTo(CacheErrorsEnum.CACHE_CONFIGURATION_ILLEGAL);
        assertThat(cause.getMessage()).contains(name);
    }

    @SuppressWarnings("unchecked")
    private static <K, V> CacheRuntimeConfiguration<K, V> runtime(CacheManager cacheManager, String name) {
        // Eh107Configuration unwraps to Ehcache's runtime configuration, which exposes the tiers,
        // expiry and key type that JCache's own configuration does not.
        Eh107Configuration<K, V> configuration = cacheManager.getCache(name).getConfiguration(Eh107Configuration.class);
        return configuration.unwrap(CacheRuntimeConfiguration.class);
    }

    private static SizedResourcePool pool(ResourcePools pools, ResourceType<SizedResourcePool> type) {
        return pools.getPoolForResource(type);
    }

    @Configuration
    @EnableAutoConfiguration
    @EnableEhcacheCaching
    static class App {
        @Bean
        Service service() {
            return new Service();
        }
    }

    static class Service {
        private final AtomicInteger calls = new AtomicInteger();

        public int calls() {
            return calls.get();
        }

        @Cacheable("users")
        public String users(String key) {
            return key + calls.incrementAndGet();
        }
    }
}
