/*
 * Spring Boot auto-configuration that registers Spring's CacheProperties and this module's
 * HopeCacheProperties as bound configuration beans and imports HopeCacheErrorHandler into the
 * context.
 */
package hope.common.spring.cache;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.cache.autoconfigure.CacheProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@AutoConfiguration
@EnableConfigurationProperties({CacheProperties.class, HopeCacheProperties.class})
@Import(HopeCacheErrorHandler.class)
public class CacheConfiguration {}
