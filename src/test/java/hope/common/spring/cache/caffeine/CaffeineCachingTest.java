/*
 * Runs a Spring context with EnableCaffeineCaching and checks the cache manager it builds against
 * the cacheable methods of Service. Service counts real invocations in calls, so a repeated call
 * that leaves the count unchanged was served from the cache. The tests cover per-cache and global
 * maximum sizes, an expiry carried in the cache name after '#', rejection of unlisted names, names
 * fixed by spring.cache.cache-names, null values, and key and value strengths.
 */
package hope.common.spring.cache.caffeine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.github.benmanes.caffeine.cache.Cache;

import hope.common.api.exceptions.HopeErrorDetailException;
import hope.common.wire.errors.CacheErrorsEnum;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class CaffeineCachingTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);

    @Test
    void cacheableMethodIsServedFromCaffeineWithPerCacheSpec() {
        runner.withPropertyValues("hope.cache.caffeine.maximum-size=100", "hope.cache.caffeine.caches.users.maximum-size=5")
                .run(context -> {
                    Service service = context.getBean(Service.class);
                    // The first call runs the method and caches "a1". The second returns the
                    // cached "a1", so calls stays at 1.
                    assertThat(service.users("a")).isEqualTo("a1");
                    assertThat(service.users("a")).isEqualTo("a1");
                    assertThat(service.calls()).isEqualTo(1);
                    CacheManager cacheManager = context.getBean(CacheManager.class);
                    assertThat(cacheManager).isInstanceOf(CaffeineAutoCacheManager.class);
                    // users gets its own maximum of 5, while other is created on request and takes
                    // the global 100.
                    assertThat(maximum(cacheManager, "users")).isEqualTo(5);
                    assertThat(maximum(cacheManager, "other")).isEqualTo(100);
                });
    }

    @Test
    void nameWithDurationExpiresAfterThatMuchIdleTime() {
        runner.run(context -> {
            Service service = context.getBean(Service.class);
            // The part of the name after '#' sets the expiry to 300 ms, so the second call inside
            // that window is a hit.
            service.shortLived("a");
            service.shortLived("a");
            assertThat(service.calls()).isEqualTo(1);
            // Sleeping 500 ms outlasts the 300 ms expiry, so the next call misses and runs the
            // method again.
            Thread.sleep(500);
            service.shortLived("a");
            assertThat(service.calls()).isEqualTo(2);
        });
    }

    @Test
    void unlistedNameFailsWhenInFlightCreationIsOff() {
        runner.withPropertyValues("hope.cache.caffeine.allow-in-flight-cache-creation=false",
                "hope.cache.caffeine.caches.users.maximum-size=5").run(context -> {
                    Service service = context.getBean(Service.class);
                    assertThat(service.users("a")).isEqualTo("a1");
                    // The name short#300ms is not among the listed caches, so resolving it fails
                    // with FAIL_CREATE_CACHE.
                    assertThatThrownBy(() -> service.shortLived("a")).isInstanceOf(HopeErrorDetailException.class)
                            .extracting(e -> ((HopeErrorDetailException) e).getError()).isEqualTo(CacheErrorsEnum.FAIL_CREATE_CACHE);
                });
    }

    @Test
    void springCacheNamesAreFixedAndNullValuesFollowHopeSetting() {
        runner.withPropertyValues("spring.cache.cache-names=users", "hope.cache.allow-null-values=false").run(context -> {
            CaffeineAutoCacheManager cacheManager = context.getBean(CaffeineAutoCacheManager.class);
            // Once spring.cache.cache-names fixes the names, the manager holds only users and
            // returns null for any other name instead of creating it.
            assertThat(cacheManager.getCacheNames()).containsExactly("users");
            assertThat(cacheManager.getCache("other")).isNull();
            // allow-null-values=false makes the cache refuse a null value with
            // IllegalArgumentException.
            assertThatThrownBy(() -> cacheManager.getCache("users").put("k", null)).isInstanceOf(IllegalArgumentException.class);
        });
    }

    @Test
    void strengthSettingsGiveWorkingCacheWithThatStrength() {
        runner.withPropertyValues("hope.cache.caffeine.key-strength=weak", "hope.cache.caffeine.value-strength=weak",
                "hope.cache.caffeine.caches.users.value-strength=soft").run(context -> {
                    Service service = context.getBean(Service.class);
                    assertThat(service.users("a")).isEqualTo("a1");
                    Cache<Object, Object> cache = ((CaffeineCache) context.getBean(CacheManager.class).getCache("users")).getNativeCache();
                    // weak keys compare by identity
                    cache.put(new String("k"), "v");
                    // An equal but distinct String instance misses, which confirms the weak-key
                    // setting reached the native cache.
                    assertThat(cache.getIfPresent(new String("k"))).isNull();
                    // users overrides the global weak values with soft values and keeps the global
                    // weak keys.
                    assertThat(context.getBean(hope.common.spring.cache.HopeCacheProperties.class).getCaffeine().caffeine("users", false))
                            .contains("weakKeys", "softValues").doesNotContain("weakValues");
                });
    }

    /**
     * Reads the maximum of the native cache's size-eviction policy. orElseThrow fails the test if
     * the cache has no size bound.
     */
    private static long maximum(CacheManager cacheManager, String name) {
        return ((CaffeineCache) cacheManager.getCache(name)).getNativeCache().policy().eviction().orElseThrow().getMaximum();
    }

    @Configuration
    @EnableAutoConfiguration
    @EnableCaffeineCaching
    static class App {
        @Bean
        Service service() {
            return new Service();
        }
    }

    static class Service {
        /**
         * Shared count of real invocations. Each cached method appends the new count to the key,
         * so a result also shows which invocation produced it.
         */
        final AtomicInteger calls = new AtomicInteger();

        public int calls() {
            return calls.get();
        }

        @Cacheable("users")
        public String users(String key) {
            return key + calls.incrementAndGet();
        }

        @Cacheable("short#300ms")
        public String shortLived(String key) {
            return key + calls.incrementAndGet();
        }
    }
}
