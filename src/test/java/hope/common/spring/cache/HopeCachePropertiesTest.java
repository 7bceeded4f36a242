/*
 * Binds HopeCacheProperties from plain maps and checks how per-cache settings resolve against
 * global ones. For Caffeine the result is a spec string, and for Redis it is a Redis object that
 * merges global and per-cache values. Both reject a name absent from caches with FAIL_CREATE_CACHE
 * when allow-in-flight-cache-creation is false.
 */
package hope.common.spring.cache;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import hope.common.api.exceptions.HopeErrorDetailException;
import hope.common.wire.errors.CacheErrorsEnum;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;

class HopeCachePropertiesTest {

    /**
     * bindOrCreate yields defaults when nothing is bound under the prefix, which the empty-map
     * case in the Redis test relies on.
     */
    private static HopeCacheProperties bind(Map<String, String> properties) {
        return new Binder(new MapConfigurationPropertySource(properties)).bindOrCreate(HopeCacheProperties.PREFIX, HopeCacheProperties.class);
    }

    @Test
    void caffeineSpecLayersDefaultTimeToLiveGlobalThenPerCache() {
        HopeCacheProperties.CaffeineConfig caffeine = bind(Map.of("hope.cache.caffeine.time-to-live", "10",
                "hope.cache.caffeine.maximum-size", "100", "hope.cache.caffeine.record-stats", "true",
                "hope.cache.caffeine.caches.users.maximum-size", "5", "hope.cache.caffeine.caches.users.expire-after-write", "2")).getCaffeine();
        // The users entry's expire-after-write 2 shows as PT2M and its maximum-size 5 wins, while
        // recordStats comes from the global setting.
        assertThat(caffeine.caffeine("users", false)).isEqualTo("expireAfterWrite=PT2M,maximumSize=5,recordStats");
        // The name other has no entry, so the global time-to-live 10 reads as PT10S and the global
        // maximum-size 100 applies.
        assertThat(caffeine.caffeine("other", false)).isEqualTo("expireAfterWrite=PT10S,maximumSize=100,recordStats");
    }

    @Test
    void unlistedCaffeineNameIsRejectedUnlessSafe() {
        HopeCacheProperties.CaffeineConfig caffeine = bind(Map.of("hope.cache.caffeine.allow-in-flight-cache-creation", "false",
                "hope.cache.caffeine.caches.users.maximum-size", "5")).getCaffeine();
        // No time-to-live is set, so the 30-second default still leads the spec.
        assertThat(caffeine.caffeine("users", false)).isEqualTo("expireAfterWrite=PT30S,maximumSize=5");
        assertFailCreateCache(() -> caffeine.caffeine("other", false));
        // With true as the second argument, the unlisted name passes and gets only the default
        // expiry.
        assertThat(caffeine.caffeine("other", true)).isEqualTo("expireAfterWrite=PT30S");
    }

    @Test
    void redisFillsGlobalTimeToLiveAndSerializerIntoACopy() {
        HopeCacheProperties.RedisConfig redis = bind(Map.of("hope.cache.redis.time-to-live", "60", "hope.cache.redis.serializer", "json",
                "hope.cache.redis.caches.users.key-prefix", "u:", "hope.cache.redis.caches.orders.time-to-live", "10")).getRedis();
        // The users entry is merged with the global time-to-live of 60 seconds and the JSON
        // serializer, and keeps its own key prefix.
        HopeCacheProperties.Redis users = redis.redis("users");
        assertThat(users.getTimeToLive()).isEqualTo(Duration.ofSeconds(60));
        assertThat(users.getSerializer()).isEqualTo(HopeCacheProperties.Serializer.JSON);
        assertThat(users.getKeyPrefix()).isEqualTo("u:");
        // The bound per-cache entry keeps its nulls, so the merge happens on a copy.
        assertThat(redis.getCaches().get("users").getTimeToLive()).isNull();
        assertThat(redis.getCaches().get("users").getSerializer()).isNull();
        // The per-cache time-to-live of 10 seconds beats the global 60.
        assertThat(redis.redis("orders").getTimeToLive()).isEqualTo(Duration.ofSeconds(10));
        // With nothing bound, the time-to-live falls back to 30 seconds.
        assertThat(bind(Map.of()).getRedis().redis("users").getTimeToLive()).isEqualTo(Duration.ofSeconds(30));
    }

    @Test
    void unlistedRedisNameIsRejectedWhenInFlightCreationIsOff() {
        HopeCacheProperties.RedisConfig redis = bind(Map.of("hope.cache.redis.allow-in-flight-cache-creation", "false",
                "hope.cache.redis.caches.users.key-prefix", "u:")).getRedis();
        assertThat(redis.redis("users").getKeyPrefix()).isEqualTo("u:");
        assertFailCreateCache(() -> redis.redis("other"));
    }

    /**
     * The assertion checks the error code carried by HopeErrorDetailException, not its message.
     */
    private static void assertFailCreateCache(Runnable call) {
        assertThatThrownBy(call::run).isInstanceOf(HopeErrorDetailException.class)
                .extracting(e -> ((HopeErrorDetailException) e).getError()).isEqualTo(CacheErrorsEnum.FAIL_CREATE_CACHE);
    }
}
