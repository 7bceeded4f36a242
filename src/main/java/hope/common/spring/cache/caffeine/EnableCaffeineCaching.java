/*
 * Meta-annotation that turns on Spring caching and binds Spring Boot's and this library's cache
 * properties. It also imports the internal Caffeine configuration, so one annotation on a
 * configuration class sets up the whole Caffeine setup.
 */
package hope.common.spring.cache.caffeine;

import hope.common.spring.cache.HopeCacheProperties;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.cache.autoconfigure.CacheProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Import;

/**
 * Applies only to types and is kept at runtime, so Spring can find it when it scans configuration
 * classes.
 */
@EnableCaching
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@EnableConfigurationProperties({CacheProperties.class, HopeCacheProperties.class})
@Import({InternalCaffeineAutoCacheConfiguration.class})
public @interface EnableCaffeineCaching {}
