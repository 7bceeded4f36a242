/*
 * Builds the native Caffeine cache each time the inherited Spring manager creates a cache by name.
 * A name like "users#10m" is split on '#': the Caffeine spec string is looked up for "users", and
 * the entries expire 10 minutes after their last read or write. A name without '#' gets only its
 * looked-up spec, with no extra expiry.
 */
package hope.common.spring.cache.caffeine;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.CaffeineSpec;

import hope.common.spring.cache.HopeCacheProperties;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.springframework.boot.convert.DurationStyle;
import org.springframework.cache.caffeine.CaffeineCacheManager;

public class CaffeineAutoCacheManager extends CaffeineCacheManager {

    protected final HopeCacheProperties hopeCacheProperties;

    public CaffeineAutoCacheManager(HopeCacheProperties hopeCacheProperties) {
        this.hopeCacheProperties = hopeCacheProperties;
    }

    protected Cache<Object, Object> createNativeCaffeineCache(String name) {
        String[] cacheArray = name.split("#");
        if (cacheArray.length < 2) {
            String spec = hopeCacheProperties.getCaffeine().caffeine(name, false);
            return Caffeine.from(CaffeineSpec.parse(spec)).build();
        } else {
            // The part after the first '#' is parsed as a Spring duration, and a bare number
            // counts as seconds, so "#30" gives 30 seconds. Any parts after a second '#' are
            // ignored.
            Duration duration = DurationStyle.detectAndParse(cacheArray[1], ChronoUnit.SECONDS);
            String spec = hopeCacheProperties.getCaffeine().caffeine(cacheArray[0], false);
            return Caffeine.from(spec).expireAfterAccess(duration).build();
        }
    }

}
