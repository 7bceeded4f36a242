/*
 * Error codes raised by the cache configuration: a cache entry that cannot be built, and a cache
 * name that may not be created on the fly.
 */
package hope.common.wire.errors;

public enum CacheErrorsEnum {
    CACHE_CONFIGURATION_ILLEGAL,
    FAIL_CREATE_CACHE
}
