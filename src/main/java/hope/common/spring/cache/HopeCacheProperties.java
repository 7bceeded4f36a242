/*
 * Binds the hope.cache settings into a mutable tree of nested settings objects, with global values
 * at each level and per-cache overrides held in maps keyed by cache name. For Caffeine,
 * caffeine(name, safe) layers a default expireAfterWrite, then the global Caffeine fields, then
 * the named cache's fields into one ordered map, and joins it into a comma separated key=value
 * string. For Redis, redis(name) returns a copy of the named cache's settings with a missing time
 * to live and serializer filled in. Both reject unknown names when their in-flight creation flag
 * is off; the EhCache, ErrorPolicy and top-level values are plain holders.
 */
package hope.common.spring.cache;

import hope.common.api.exceptions.HopeErrorDetailException;
import hope.common.wire.errors.CacheErrorsEnum;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.convert.DurationUnit;

/**
 * Bound from properties under PREFIX, so with relaxed binding a key such as
 * hope.cache.caffeine.caches.users.maximum-size lands in the users entry of the Caffeine caches
 * map.
 */
@ConfigurationProperties(prefix = HopeCacheProperties.PREFIX)
public class HopeCacheProperties {
    /**
     * Root of every key bound here; changing it moves all of these settings to a different
     * property namespace.
     */
    public static final String PREFIX = "hope.cache";

    /**
     * Whether to allow for {@code null} values within the cache.
     * 
     * Default to true
     */
    protected boolean allowNullValues = true;

    /**
     * Caffeine cache config
     */
    private CaffeineConfig caffeine = new CaffeineConfig();
    /**
     * Redis cache config
     */
    private RedisConfig redis = new RedisConfig();

    /**
     * Starts with every ErrorPolicy flag set to true, so leaving the error-policy block out of the
     * properties keeps all of them on.
     */
    private ErrorPolicy errorPolicy = new ErrorPolicy();

    /**
     * Holds both the global EhCache tiers and the per-cache map; its heap, off-heap and disk tiers
     * stay null until configured.
     */
    private EhCacheConfig ehCache = new EhCacheConfig();

    /**
     * A top-level switch separate from the ones inside CaffeineConfig and RedisConfig; caffeine()
     * and redis() read only their own nested flag, not this one.
     */
    private boolean allowInFlightCacheCreation = true;

    /**
     * Time to live default value in seconds.
     */
    @DurationUnit(ChronoUnit.SECONDS)
    private Duration timeToLive = Duration.ofSeconds(30);

    public CaffeineConfig getCaffeine() {
        return caffeine;
    }

    public HopeCacheProperties setCaffeine(CaffeineConfig caffeine) {
        this.caffeine = caffeine;
        return this;
    }

    public RedisConfig getRedis() {
        return redis;
    }

    public HopeCacheProperties setRedis(RedisConfig redis) {
        this.redis = redis;
        return this;
    }

    public EhCacheConfig getEhCache() {
        return ehCache;
    }

    public HopeCacheProperties setEhCache(EhCacheConfig ehCache) {
        this.ehCache = ehCache;
        return this;
    }

    public ErrorPolicy getErrorPolicy() {
        return errorPolicy;
    }

    public HopeCacheProperties setErrorPolicy(ErrorPolicy errorPolicy) {
        this.errorPolicy = errorPolicy;
        return this;
    }

    public boolean isAllowInFlightCacheCreation() {
        return allowInFlightCacheCreation;
    }

    public HopeCacheProperties setAllowInFlightCacheCreation(boolean allowInFlightCacheCreation) {
        this.allowInFlightCacheCreation = allowInFlightCacheCreation;
        return this;
    }

    /**
     * This top-level value is separate from the 30 second time to live of CaffeineConfig and
     * RedisConfig, which are the ones caffeine() and redis() read.
     */
    public Duration getTimeToLive() {
        return timeToLive;
    }

    public HopeCacheProperties setTimeToLive(Duration timeToLive) {
        this.timeToLive = timeToLive;
        return this;
    }

    /**
     * Top-level switch for null values; the Redis settings carry their own cacheNullValues, which
     * defaults to true on its own.
     */
    public boolean isAllowNullValues() {
        return allowNullValues;
    }

    public HopeCacheProperties setAllowNullValues(boolean allowNullValues) {
        this.allowNullValues = allowNullValues;
        return this;
    }

    /**
     * The cache type.
     *
     */
    // @formatter:off
    @Deprecated
    public enum CacheType {
        /**
         * Generic caching using 'Cache' beans from the context.
         */
        GENERIC,

        /**
         * JCache (JSR-107) backed caching.
         */
        JCACHE,

        /**
         * Hazelcast backed caching.
         */
        HAZELCAST,

        /**
         * Couchbase backed caching.
         */
        COUCHBASE,

        /**
         * Infinispan backed caching.
         */
        INFINISPAN,

        /**
         * Redis backed caching.
         */
        REDIS,

        /**
         * Cache2k backed caching.
         */
        CACHE2K,

        /**
         * Caffeine backed caching.
         */
        CAFFEINE,

        /**
         * In-memory caching using a 'ConcurrentHashMap'.
         */
        SIMPLE,

        /**
         * No caching.
         */
        NONE

    } // @formatter:on

    /**
     * Reference strength of cached keys or values.
     */
    enum Strength {
        /**
         * Makes entries in the cache eligible to be garbage collected as long as there
         * is no strong reference to them.
         */
        WEAK,

        /**
         * Makes entries in the cache eligible to be garbage collected under
         * memory pressure if there is no strong reference to them.
         */
        SOFT
    }

    public enum Serializer {
        /**
         * JDK Serializer
         */
        JAVA,
        /**
         * JSON Serializer
         */
        JSON
    }

    /**
     * Size units for the EhCache resource pools.
     */
    public enum Unit {
        /**
         * Count of cache entries.
         */
        ENTRIES,

        /**
         * Bytes.
         */
        B,
        /**
         * Kilobytes.
         */
        KB,
        /**
         * Megabytes.
         */
        MB,
        /**
         * Gigabytes.
         */
        GB,
        /**
         * Terabytes.
         */
        TB,
        /**
         * Petabytes.
         */
        PB;

    }

    /**
     * config redis.
     */
    public static class Redis {
        /**
         * Time to live, in seconds, condition to evict cache data.
         */
        @DurationUnit(ChronoUnit.SECONDS)
        protected Duration timeToLive;
        /**
         * Cache null values.
         */
        protected Boolean cacheNullValues = true;
        /**
         * Key prefix.
         */
        protected String keyPrefix;
        /**
         * Let use key prefix.
         */
        protected boolean useKeyPrefix = true;
        /**
         * Let collect statistics.
         */
        protected boolean enableStatistics;

        /**
         * Let enable spring @transactional.
         */
        protected boolean enableTransactions;

        /**
         * Null means not chosen at this level; redis() then takes the serializer set on
         * RedisConfig itself, and the result stays null if that is unset too.
         */
        protected Serializer serializer;

        /**
         * Field-by-field copy that lets redis() fill in defaults without writing into the Redis
         * object stored in the caches map; every field is listed by hand, so a field added to
         * Redis must also be copied here or copies will lose it.
         */
        protected Redis copy() {
            Redis res = new Redis();
            res.setTimeToLive(timeToLive);
            res.setCacheNullValues(cacheNullValues);
            res.setKeyPrefix(keyPrefix);
            res.setUseKeyPrefix(useKeyPrefix);
            res.setEnableStatistics(enableStatistics);
            res.setEnableTransactions(enableTransactions);
            res.setSerializer(serializer);
            return res;
        }

        public Serializer getSerializer() {
            return serializer;
        }

        public Redis setSerializer(Serializer serializer) {
            this.serializer = serializer;
            return this;
        }

        public boolean isEnableTransactions() {
            return enableTransactions;
        }

        public Redis setEnableTransactions(boolean enableTransactions) {
            this.enableTransactions = enableTransactions;
            return this;
        }

        public Duration getTimeToLive() {
            return timeToLive;
        }

        public Redis setTimeToLive(Duration timeToLive) {
            this.timeToLive = timeToLive;
            return this;
        }

        public boolean isCacheNullValues() {
            return cacheNullValues;
        }

        public Redis setCacheNullValues(boolean cacheNullValues) {
            this.cacheNullValues = cacheNullValues;
            return this;
        }

        public String getKeyPrefix() {
            return keyPrefix;
        }

        public Redis setKeyPrefix(String keyPrefix) {
            this.keyPrefix = keyPrefix;
            return this;
        }

        public boolean isUseKeyPrefix() {
            return useKeyPrefix;
        }

        public Redis setUseKeyPrefix(boolean useKeyPrefix) {
            this.useKeyPrefix = useKeyPrefix;
            return this;
        }

        public boolean isEnableStatistics() {
            return enableStatistics;
        }

        public Redis setEnableStatistics(boolean enableStatistics) {
            this.enableStatistics = enableStatistics;
            return this;
        }

    }

    /**
     * config caffeine.
     */
    public static class Caffeine {
        /**
         * Used to assign initial capacity.
         */
        protected int initialCapacity = -1;
        /**
         * The maximum weight of the cache.
         */
        protected long maximumWeight = -1;
        /**
         * Maximum number of entries the cache may contain.
         */
        protected long maximumSize = -1;
        /**
         * Let record stats.
         */
        protected boolean recordStats;

        /**
         * Reference strength used to store the keys of entries.
         */
        protected Strength keyStrength;
        /**
         * Reference strength used to store the values of entries.
         */
        protected Strength valueStrength;
        /**
         * With MINUTES as the unit, a bare number binds as minutes, so expire-after-write: 10
         * becomes PT10M, while a value with its own suffix such as 30s keeps that unit.
         */
        @DurationUnit(ChronoUnit.MINUTES)
        protected Duration expireAfterWrite;
        /**
         * Duration after the entry's creation, replacement or last access after which
         * the entry is removed.
         */
        @DurationUnit(ChronoUnit.MINUTES)
        protected Duration expireAfterAccess;
        /**
         * Duration after the entry's creation or replacement after which the entry is
         * eligible for refresh.
         */
        @DurationUnit(ChronoUnit.MINUTES)
        protected Duration refreshAfterWrite;

        /**
         * Writes every set field of this level into config as spec entries, overwriting any key
         * already there. Numbers count as set only when above zero, so the -1 defaults and 0 are
         * skipped; object fields only when non-null. Because entries are only ever put, a later
         * level can override a value but never remove one: a cache with recordStats false still
         * inherits recordStats from the global level.
         */
        protected void populate(final Map<String, String> config) {
            if (this.initialCapacity > 0) {
                config.put("initialCapacity", String.valueOf(initialCapacity));
            }
            if (this.maximumSize > 0) {
                config.put("maximumSize", String.valueOf(maximumSize));
            }
            // Stored with an empty value so that caffeine() emits the bare key recordStats with no
            // =value part.
            if (this.recordStats) {
                config.put("recordStats", "");
            }
            if (this.keyStrength != null) {
                // Written as Caffeine's own bare option: WEAK gives weakKeys; Caffeine has no
                // soft keys, so its spec parser rejects SOFT.
                config.put(keyStrength.name().toLowerCase() + "Keys", "");
            }
            if (this.valueStrength != null) {
                // weakValues or softValues; it replaces the other one that an earlier level put.
                config.remove("weakValues");
                config.remove("softValues");
                config.put(valueStrength.name().toLowerCase() + "Values", "");
            }
            if (this.expireAfterWrite != null) { // NOSONAR
                // Duration.toString gives the ISO-8601 form, so 10 minutes is written as PT10M.
                config.put("expireAfterWrite", expireAfterWrite.toString());
            }
            if (this.expireAfterAccess != null) { // NOSONAR
                config.put("expireAfterAccess", expireAfterAccess.toString());
            }
            if (this.refreshAfterWrite != null) { // NOSONAR
                config.put("refreshAfterWrite", refreshAfterWrite.toString());
            }
        }

        public int getInitialCapacity() {
            return initialCapacity;
        }

        public Caffeine setInitialCapacity(int initialCapacity) {
            this.initialCapacity = initialCapacity;
            return this;
        }

        public long getMaximumWeight() {
            return maximumWeight;
        }

        public Caffeine setMaximumWeight(long maximumWeight) {
            this.maximumWeight = maximumWeight;
            return this;
        }

        public long getMaximumSize() {
            return maximumSize;
        }

        public Caffeine setMaximumSize(long maximumSize) {
            this.maximumSize = maximumSize;
            return this;
        }

        public boolean isRecordStats() {
            return recordStats;
        }

        public Caffeine setRecordStats(boolean recordStats) {
            this.recordStats = recordStats;
            return this;
        }

        public Strength getKeyStrength() {
            return keyStrength;
        }

        public Caffeine setKeyStrength(Strength keyStrength) {
            this.keyStrength = keyStrength;
            return this;
        }

        public Strength getValueStrength() {
            return valueStrength;
        }

        public Caffeine setValueStrength(Strength valueStrength) {
            this.valueStrength = valueStrength;
            return this;
        }

        public Duration getExpireAfterWrite() {
            return expireAfterWrite;
        }

        public Caffeine setExpireAfterWrite(Duration expireAfterWrite) {
            this.expireAfterWrite = expireAfterWrite;
            return this;
        }

        public Duration getExpireAfterAccess() {
            return expireAfterAccess;
        }

        public Caffeine setExpireAfterAccess(Duration expireAfterAccess) {
            this.expireAfterAccess = expireAfterAccess;
            return this;
        }

        public Duration getRefreshAfterWrite() {
            return refreshAfterWrite;
        }

        public Caffeine setRefreshAfterWrite(Duration refreshAfterWrite) {
            this.refreshAfterWrite = refreshAfterWrite;
            return this;
        }

    }

    /**
     * Disk tier of an EhCache.
     */
    public static class Disk {
        /**
         * Defaults to 10 in the MB unit; size is only meaningful together with unit.
         */
        protected Long size = 10L;
        protected Unit unit = Unit.MB;
        /**
         * Off unless configured.
         */
        protected boolean persistent = false;

        /**
         * The max disk store size of this tier. The unit is configured using the
         * {@link #getUnit unit} parameter.
         * 
         * @return the size
         */
        public Long getSize() {
            return size;
        }

        public Disk setSize(Long size) {
            this.size = size;
            return this;
        }

        /**
         * The unit in which the size of the disk store is configured.
         * 
         * @return the unit
         */
        public Unit getUnit() {
            return unit;
        }

        public Disk setUnit(Unit unit) {
            this.unit = unit;
            return this;
        }

        /**
         * Whether the disk store is persistent.
         *
         * @return true for a persistent disk store
         */
        public boolean isPersistent() {
            return persistent;
        }

        public Disk setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

    }

    /**
     * Off-heap tier of an EhCache.
     */
    public static class OffHeap {
        /**
         * Same default as the disk tier: 10 in the MB unit.
         */
        protected Long size = 10L;
        protected Unit unit = Unit.MB;

        /**
         * The max size of this tier. The unit is configured using the
         * {@link #getUnit unit} parameter.
         * 
         * @return the size
         */
        public Long getSize() {
            return size;
        }

        public OffHeap setSize(Long size) {
            this.size = size;
            return this;
        }

        /**
         * The unit in which the size of the off-heap tier is configured.
         * 
         * @return the unit
         */
        public Unit getUnit() {
            return unit;
        }

        public OffHeap setUnit(Unit unit) {
            this.unit = unit;
            return this;
        }

    }

    /**
     * Heap tier of an EhCache.
     */
    public static class Heap {
        /**
         * The heap tier counts ENTRIES by default, 1000 of them, while the off-heap and disk tiers
         * default to sizes in MB.
         */
        protected Long size = 1000L;
        protected Unit unit = Unit.ENTRIES;

        /**
         * The max size of this tier. The unit is configured using the
         * {@link #getUnit unit} parameter.
         * 
         * @return the size
         */
        public Long getSize() {
            return size;
        }

        public Heap setSize(Long size) {
            this.size = size;
            return this;
        }

        /**
         * The unit in which the size of the heap tier is configured.
         * 
         * @return the unit
         */
        public Unit getUnit() {
            return unit;
        }

        public Heap setUnit(Unit unit) {
            this.unit = unit;
            return this;
        }

    }

    /**
     * <strong>EhCache config model</strong>
     */
    public static class EhCache {

        // @formatter:off
        /**
         * Key (class) type.
         *
         */
        protected String keyClz;

        /**
         * Value (class) type.
         *
         */
        protected String valueClz;

        /**
         * The per-cache tiers are null until set, unlike the filled-in defaults a new Heap,
         * OffHeap or Disk starts with.
         */
        protected Heap heap;

        protected OffHeap offHeap;

        protected Disk disk;

        /**
         * How long cache entries will live; null until set, so the global duration applies, and 5
         * minutes when that is unset too.
         */
        @DurationUnit(ChronoUnit.MINUTES)
        protected Duration duration;
        // @formatter:on

        public String getKeyClz() {
            return keyClz;
        }

        public EhCache setKeyClz(String keyClz) {
            this.keyClz = keyClz;
            return this;
        }

        public String getValueClz() {
            return valueClz;
        }

        public EhCache setValueClz(String valueClz) {
            this.valueClz = valueClz;
            return this;
        }

        public Heap getHeap() {
            return heap;
        }

        public EhCache setHeap(Heap heap) {
            this.heap = heap;
            return this;
        }

        public OffHeap getOffHeap() {
            return offHeap;
        }

        public EhCache setOffHeap(OffHeap offHeap) {
            this.offHeap = offHeap;
            return this;
        }

        public Disk getDisk() {
            return disk;
        }

        public EhCache setDisk(Disk disk) {
            this.disk = disk;
            return this;
        }

        public Duration getDuration() {
            return duration;
        }

        public EhCache setDuration(Duration duration) {
            this.duration = duration;
            return this;
        }

    }

    /**
     * config EhCache.
     */
    public static class EhCacheConfig {

        /** Cache names to cache attributes mapping. */
        protected Map<String, EhCache> caches = new LinkedHashMap<>();

        /**
         * Global tiers beside the per-cache map, null until configured.
         */
        protected Heap heap;

        protected OffHeap offHeap;

        protected Disk disk;

        /**
         * Global entry lifetime; with the MINUTES unit a bare 5 binds as five minutes, the same as
         * the default.
         */
        @DurationUnit(ChronoUnit.MINUTES)
        protected Duration duration = DurationUtils.DEFAULT_5_MINUTES;

        /**
         * Returns the live map, not a copy, so callers that modify it change the bound settings.
         */
        public Map<String, EhCache> getCaches() {
            return caches;
        }

        public EhCacheConfig setCaches(Map<String, EhCache> caches) {
            this.caches = caches;
            return this;
        }

        public Heap getHeap() {
            return heap;
        }

        public EhCacheConfig setHeap(Heap heap) {
            this.heap = heap;
            return this;
        }

        public OffHeap getOffHeap() {
            return offHeap;
        }

        public EhCacheConfig setOffHeap(OffHeap offHeap) {
            this.offHeap = offHeap;
            return this;
        }

        public Disk getDisk() {
            return disk;
        }

        public EhCacheConfig setDisk(Disk disk) {
            this.disk = disk;
            return this;
        }

        public Duration getDuration() {
            return duration;
        }

        public EhCacheConfig setDuration(Duration duration) {
            this.duration = duration;
            return this;
        }

    }

    /**
     * config caffeine.
     */
    public static class CaffeineConfig extends Caffeine {

        /**
         * Per-cache overrides keyed by exact cache name, in insertion order; the Caffeine fields
         * inherited by CaffeineConfig act as the global level that caffeine() writes before these.
         */
        protected Map<String, Caffeine> caches = new LinkedHashMap<>();

        /**
         * When false, caffeine() rejects a name missing from caches unless it is called with safe
         * set to true.
         */
        private boolean allowInFlightCacheCreation = true;

        /**
         * Time to live in seconds, condition to evict cache data.
         */
        @DurationUnit(ChronoUnit.SECONDS)
        private Duration timeToLive = Duration.ofSeconds(30);

        /**
         * Returns the Caffeine spec for the named cache.
         *
         * @param name name of cache
         * @param safe
         *            if false throw HopeErrorDetailException when cache has not config
         *            while allowInFlightCacheCreation is false, otherwise use the
         *            default settings of this config.
         * @return the format of style &lt;key&gt;=&lt;value&gt;,&lt;key&gt;=&lt;value&gt;
         */
        public String caffeine(final String name, boolean safe) {
            // Null when the name has no entry, which decides between the reject path and the
            // defaults-only path below.
            Caffeine res = caches.get(name);
            // Insertion-ordered, so the output keeps the order in which keys were first put; a
            // later put of the same key replaces the value but keeps its position.
            Map<String, String> config = new LinkedHashMap<>();
            // Only a missing name with in-flight creation turned off reaches this branch; a
            // missing name with it turned on goes to the else branch and gets the same
            // defaults-only spec.
            if (res == null && !allowInFlightCacheCreation) {
                if (!safe) {
                    throw HopeErrorDetailException.builder().error(CacheErrorsEnum.FAIL_CREATE_CACHE)
                            .setMessage("Caffeine [" + name
                                    + "] has not configuration while the default allowInFlightCacheCreation is false")
                            .build();
                }

                // With safe true, the unknown cache still gets a spec built from the default TTL
                // and the global fields, exactly what the else branch yields for a missing name.
                config.put("expireAfterWrite", this.timeToLive.toString()); // default cache's TTL
                populate(config);
            } else {
                // Layering order matters: default TTL first, then global fields, then the named
                // cache, so each later level wins for any key it sets. Example: timeToLive 30s,
                // global recordStats true, and users with maximumSize 500 give
                // expireAfterWrite=PT30S,recordStats,maximumSize=500.
                config.put("expireAfterWrite", this.timeToLive.toString()); // default cache's TTL
                populate(config);
                if (res != null) {
                    res.populate(config);
                }
            }
            List<String> converted = config.entrySet().stream().map(it -> {
                // Entries with blank values, as recordStats always has, become a bare key; all
                // others become key=value.
                if (it.getValue() == null || it.getValue().isBlank()) {
                    return it.getKey();
                } else {
                    return it.getKey() + "=" + it.getValue();
                }
            }).collect(Collectors.toList());
            // Joined with commas and no spaces, for example
            // expireAfterWrite=PT30S,maximumSize=500.
            return String.join(",", converted);
        }

        public Map<String, Caffeine> getCaches() {
            return caches;
        }

        public CaffeineConfig setCaches(Map<String, Caffeine> caches) {
            this.caches = caches;
            return this;
        }

        public boolean isAllowInFlightCacheCreation() {
            return allowInFlightCacheCreation;
        }

        public CaffeineConfig setAllowInFlightCacheCreation(boolean allowInFlightCacheCreation) {
            this.allowInFlightCacheCreation = allowInFlightCacheCreation;
            return this;
        }

        /**
         * This value always seeds expireAfterWrite in caffeine(), so it applies to every cache
         * unless a global or per-cache expireAfterWrite replaces it.
         */
        public Duration getTimeToLive() {
            return timeToLive;
        }

        public CaffeineConfig setTimeToLive(Duration timeToLive) {
            this.timeToLive = timeToLive;
            return this;
        }

    }

    /**
     * Config redis.
     * 
     */
    public static class RedisConfig extends Redis {

        /**
         * Per-cache overrides keyed by exact cache name; redis() hands out only copies of these
         * objects, never the stored ones.
         */
        protected Map<String, Redis> caches = new LinkedHashMap<>();

        /**
         * When false, redis() throws for any name missing from caches; unlike caffeine() there is
         * no parameter to fall back to defaults instead.
         */
        private boolean allowInFlightCacheCreation = true;

        /**
         * Returns the redis config of the named cache, filled with the defaults.
         * 
         * @param name of cache
         * @return redis config
         */
        public Redis redis(final String name) {
            Redis config = caches.get(name);
            // An unknown name passes only when in-flight creation is allowed, and it then gets a
            // fresh Redis with class defaults: cacheNullValues and useKeyPrefix true, no key
            // prefix, and statistics and transactions off.
            if (config == null && !allowInFlightCacheCreation) {
                throw HopeErrorDetailException.builder().error(CacheErrorsEnum.FAIL_CREATE_CACHE)
                        .setMessage("Redis [" + name
                                + "] has not configuration while the default allowInFlightCacheCreation is false")
                        .build();
            }
            // Copying keeps the bound per-cache entry unchanged, so repeated calls for the same
            // name start from the same configured values.
            Redis res = config != null ? config.copy() : new Redis();
            // A cache without its own time to live gets the global one, 30 seconds unless
            // hope.cache.redis.time-to-live is set; for example, users with no TTL gets PT30S,
            // while orders set to 10 keeps 10 seconds.
            if (res.getTimeToLive() == null) {
                res.setTimeToLive(DurationUtils.duration(Duration.ofSeconds(30), this.timeToLive));
            }

            // Only the time to live and serializer are merged from the global level; other fields
            // such as keyPrefix keep the per-cache or class-default values.
            if (res.getSerializer() == null && this.getSerializer() != null) {
                res.setSerializer(this.getSerializer());
            }
            return res;
        }

        public Map<String, Redis> getCaches() {
            return caches;
        }

        public RedisConfig setCaches(Map<String, Redis> caches) {
            this.caches = caches;
            return this;
        }

        public boolean isAllowInFlightCacheCreation() {
            return allowInFlightCacheCreation;
        }

        public RedisConfig setAllowInFlightCacheCreation(boolean allowInFlightCacheCreation) {
            this.allowInFlightCacheCreation = allowInFlightCacheCreation;
            return this;
        }

    }

    /**
     * Plain flags, all true by default; the fields are package-private, so code in this package
     * can read them directly as well as through the getters.
     */
    public static class ErrorPolicy {
        boolean swallowGetException = true;
        boolean swallowPutException = true;
        boolean swallowEvictException = true;
        boolean swallowClearException = true;

        boolean logStackTraces = true;

        public boolean isLogStackTraces() {
            return logStackTraces;
        }

        public ErrorPolicy setLogStackTraces(boolean logStackTraces) {
            this.logStackTraces = logStackTraces;
            return this;
        }

        public boolean isSwallowPutException() {
            return swallowPutException;
        }

        public ErrorPolicy setSwallowPutException(boolean swallowPutException) {
            this.swallowPutException = swallowPutException;
            return this;
        }

        public boolean isSwallowEvictException() {
            return swallowEvictException;
        }

        public ErrorPolicy setSwallowEvictException(boolean swallowEvictException) {
            this.swallowEvictException = swallowEvictException;
            return this;
        }

        public boolean isSwallowClearException() {
            return swallowClearException;
        }

        public ErrorPolicy setSwallowClearException(boolean swallowClearException) {
            this.swallowClearException = swallowClearException;
            return this;
        }

        public boolean isSwallowGetException() {
            return swallowGetException;
        }

        public ErrorPolicy setSwallowGetException(boolean swallowGetException) {
            this.swallowGetException = swallowGetException;
            return this;
        }

    }

}
