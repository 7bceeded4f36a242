/*
 * Starts a Spring context with Ehcache behind JCache and calls cacheable methods whose key or
 * value breaks the types of the numbers cache. Under the default policy the cache error is
 * swallowed and the method's own result comes back. Turning off swallow-get-exception or
 * swallow-put-exception makes the same call throw ClassCastException.
 */
package hope.common.spring.cache;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import hope.common.spring.cache.ehcache.EnableEhcacheCaching;

import javax.cache.Caching;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The numbers cache holds Long keys and String values, so a String key fails its get and an
 * Integer value fails its put.
 */
class HopeCacheErrorHandlerTest {
    private static final String PROVIDER = "org.ehcache.jsr107.EhcacheCachingProvider";

    /**
     * These typed entries make the wrong-type calls below fail inside the cache rather than in the
     * method.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class)
            .withPropertyValues("spring.cache.jcache.provider=" + PROVIDER, "hope.cache.eh-cache.heap.size=50",
                    "hope.cache.eh-cache.caches.numbers.key-clz=java.lang.Long",
                    "hope.cache.eh-cache.caches.numbers.value-clz=java.lang.String");

    @AfterEach
    void closeManagers() {
        // Closing the provider closes the cache managers each context made through it, so every
        // test builds its caches afresh.
        Caching.getCachingProvider(PROVIDER).close();
    }

    @Test
    void failedGetIsSwallowedOrRethrownPerPolicy() {
        // Key "a" is a String, so both the lookup and the later put fail, and both failures are
        // swallowed.
        runner.run(context -> assertThat(context.getBean(Service.class).byName("a")).isEqualTo("a"));
        runner.withPropertyValues("hope.cache.error-policy.swallow-get-exception=false")
                .run(context -> assertThatThrownBy(() -> context.getBean(Service.class).byName("a")).isInstanceOf(ClassCastException.class));
    }

    @Test
    void failedPutIsSwallowedOrRethrownPerPolicy() {
        // Key 1L looks up as a miss, the method returns Integer 1, and the put fails because the
        // value is not a String.
        runner.withPropertyValues("hope.cache.error-policy.log-stack-traces=false")
                .run(context -> assertThat(context.getBean(Service.class).number(1L)).isEqualTo(1));
        runner.withPropertyValues("hope.cache.error-policy.swallow-put-exception=false")
                .run(context -> assertThatThrownBy(() -> context.getBean(Service.class).number(1L)).isInstanceOf(ClassCastException.class));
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
        @Cacheable("numbers")
        public String byName(String key) {
            return key;
        }

        @Cacheable("numbers")
        public Integer number(Long key) {
            return key.intValue();
        }
    }
}
