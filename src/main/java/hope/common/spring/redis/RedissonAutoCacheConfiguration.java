/*
 * Spring Boot auto-configuration that builds one Redisson client from merged spring.data.redis and
 * hope.redis settings and exposes it as Spring Data Redis beans. The redisson bean first merges
 * the shared settings into a MergedCommonProperties. It then picks a topology in a fixed order:
 * YAML file, sentinel, cluster, master/slave, and finally a single server. The other beans derive
 * from that client: the connection factory wraps it, the templates use the factory, and the
 * reactive and Rx clients are views of it. Ordering before DataRedisAutoConfiguration lets these
 * beans exist before Spring Boot's own Redis auto-configuration is evaluated.
 */
package hope.common.spring.redis;

import hope.common.api.exceptions.HopeErrorDetailException;

import java.util.ArrayList;
import java.util.List;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.api.RedissonReactiveClient;
import org.redisson.api.RedissonRxClient;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.MasterSlaveServersConfig;
import org.redisson.config.SentinelServersConfig;
import org.redisson.config.SingleServerConfig;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnSingleCandidate;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.data.redis.autoconfigure.DataRedisAutoConfiguration;
import org.springframework.boot.data.redis.autoconfigure.DataRedisProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.StringUtils;

/**
 * The whole configuration is skipped unless hope.redis.enable is exactly "true"; a missing
 * property counts as disabled.
 */
@AutoConfiguration
@ConditionalOnClass({Redisson.class, RedisOperations.class, RedissonConnectionFactory.class})
@ConditionalOnProperty(prefix = HopeRedisProperties.PREFIX, value = "enable", havingValue = "true")
@AutoConfigureBefore(DataRedisAutoConfiguration.class)
@EnableConfigurationProperties( {
        // Both property classes are bound here so that the constructor can receive them.
        HopeRedisProperties.class,
        DataRedisProperties.class
})
public class RedissonAutoCacheConfiguration {
    // Used only to report a YAML config file that fails to load.
    protected static final Logger logger = LoggerFactory.getLogger(RedissonAutoCacheConfiguration.class);

    // Both schemes are checked by convert, and the single-server branch chooses between them from
    // an ssl flag.
    private static final String REDIS_PROTOCOL_PREFIX = "redis://";
    private static final String REDISS_PROTOCOL_PREFIX = "rediss://";
    // Holds the hope.redis settings, which supply the YAML file, master/slave and pool sizes, and
    // act as the fallback for the settings Spring also defines.
    protected final HopeRedisProperties hopeRedisProperties;
    // Spring's settings win over hope.redis for URL, host, timeouts, credentials, client name,
    // database, sentinel and cluster.
    protected final DataRedisProperties redisProperties;

    public RedissonAutoCacheConfiguration(final HopeRedisProperties hopeRedisProperties,
                                          final DataRedisProperties redisProperties) {
        this.hopeRedisProperties = hopeRedisProperties;
        this.redisProperties = redisProperties;
    }

    private static Config masterSlaveConfig(HopeRedisProperties.Master properties, final MergedCommonProperties merged) {
        Config config = new Config();
        MasterSlaveServersConfig serversConfig = config.useMasterSlaveServers()
                .setMasterAddress(properties.getMaster())
                .addSlaveAddress(convert(properties.getSlaves()))
                .setDatabase(merged.database)
                .setConnectTimeout(merged.connectionTimeout)
                .setIdleConnectionTimeout(merged.idleTimeout)
                .setTimeout(merged.timeout)
                .setClientName(merged.clientName)
                .setMasterConnectionPoolSize(merged.poolSize)
                .setMasterConnectionMinimumIdleSize(merged.idleSize)
                .setSlaveConnectionPoolSize(merged.poolSize)
                .setSlaveConnectionMinimumIdleSize(merged.idleSize);

        // Credentials are applied only when a password has text; a username is optional, as a
        // Redis server may require a password alone.
        if (StringUtils.hasText(merged.password)) {
            // A null username is passed when only a password is configured.
            serversConfig.setUsername(merged.username);
            serversConfig.setPassword(merged.password);
        }
        return config;
    }

    private static Config clusterConfig(DataRedisProperties.Cluster properties, MergedCommonProperties merged) {
        Config config = new Config();
        ClusterServersConfig serversConfig = config.useClusterServers()
                .addNodeAddress(convert(properties.getNodes()))
                .setConnectTimeout(merged.connectionTimeout)
                .setIdleConnectionTimeout(merged.idleTimeout)
                .setTimeout(merged.timeout)
                .setClientName(merged.clientName)
                .setMasterConnectionPoolSize(merged.poolSize)
                .setMasterConnectionMinimumIdleSize(merged.idleSize)
                .setSlaveConnectionPoolSize(merged.poolSize)
                .setSlaveConnectionMinimumIdleSize(merged.idleSize);

        if (StringUtils.hasText(merged.password)) {
            serversConfig.setUsername(merged.username);
            serversConfig.setPassword(merged.password);
        }
        return config;
    }

    /**
     * Prefixes every node address that has no redis scheme with {@code redis://}.
     */
    private static String[] convert(List<String> nodesObject) {
        List<String> nodes = new ArrayList<>(nodesObject.size());
        for (String node : nodesObject) {
            if (!node.startsWith(REDIS_PROTOCOL_PREFIX) && !node.startsWith(REDISS_PROTOCOL_PREFIX)) {
                nodes.add(REDIS_PROTOCOL_PREFIX + node);
            } else {
                nodes.add(node);
            }
        }
        return nodes.toArray(new String[nodes.size()]);
    }

    // Created only when no bean is named redisTemplate and exactly one RedisConnectionFactory, or
    // a primary one, exists. No serializers are set, so RedisTemplate's defaults apply.
    @Bean
    @ConditionalOnMissingBean(name = "redisTemplate")
    @ConditionalOnSingleCandidate(RedisConnectionFactory.class)
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(redisConnectionFactory);
        return template;
    }

    // Backs off if any StringRedisTemplate bean already exists, whatever its name.
    @Bean
    @ConditionalOnMissingBean(StringRedisTemplate.class)
    @ConditionalOnSingleCandidate(RedisConnectionFactory.class)
    public StringRedisTemplate stringRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        StringRedisTemplate template = new StringRedisTemplate();
        template.setConnectionFactory(redisConnectionFactory);
        return template;
    }

    // Adapts the Redisson client to Spring Data's connection factory. This is normally the single
    // factory the templates above receive, unless the application defines its own.
    @Bean
    @ConditionalOnMissingBean(RedisConnectionFactory.class)
    public RedissonConnectionFactory redissonConnectionFactory(RedissonClient redisson) {
        return new RedissonConnectionFactory(redisson);
    }

    // Lazy, so it is built only on first injection; it shares the underlying client's connections.
    @Bean
    @Lazy
    @ConditionalOnMissingBean(RedissonReactiveClient.class)
    public RedissonReactiveClient redissonReactive(RedissonClient redisson) {
        return redisson.reactive();
    }

    // Same lazy rule as the reactive client: nothing is created until something asks for an RxJava
    // client.
    @Bean
    @Lazy
    @ConditionalOnMissingBean(RedissonRxClient.class)
    public RedissonRxClient redissonRxJava(RedissonClient redisson) {
        return redisson.rxJava();
    }

    /**
     * Builds the client from the YAML config file if present, otherwise from sentinel,
     * cluster or master/slave settings, and finally falls back to a single server.
     */
    @Bean(destroyMethod = "shutdown")
    @ConditionalOnMissingBean(RedissonClient.class)
    public RedissonClient redisson(Environment environment) {
        // The merge runs even when a YAML file is used, but its values are then ignored.
        MergedCommonProperties merged = merge(hopeRedisProperties, redisProperties);
        Config config = null;
        // The file must exist as a resource. If it exists but fails to parse, fromConfig returns
        // null and the property-based topologies are tried instead.
        if (hopeRedisProperties.getConfig() != null &&
                hopeRedisProperties.getConfig().exists()) {
            config = fromConfig();
        }
        if (config == null) {
            // Sentinel is checked before cluster, so when both are configured sentinel wins.
            // Within sentinel, Spring's settings take precedence over hope.redis.
            if (redisProperties.getSentinel() != null ||
                    hopeRedisProperties.getSentinel() != null) {
                config = sentinelConfig(redisProperties.getSentinel() != null ? redisProperties.getSentinel() : hopeRedisProperties.getSentinel(), merged);
            }
            if (config == null && (redisProperties.getCluster() != null || hopeRedisProperties.getCluster() != null)) {
                config = clusterConfig(redisProperties.getCluster() != null ? redisProperties.getCluster() :
                        hopeRedisProperties.getCluster(), merged);
            }
            // Master/slave can come only from hope.redis and is used only when neither sentinel
            // nor cluster is configured.
            if (config == null && hopeRedisProperties.getMaster() != null) {
                config = masterSlaveConfig(hopeRedisProperties.getMaster(), merged);
            }
        }
        // Reached when no file, sentinel, cluster or master is configured. Unlike cluster, this
        // branch applies the merged database index.
        if (config == null) {
            config = new Config();
            SingleServerConfig serverConfig = config.useSingleServer()
                    .setDatabase(merged.database)
                    .setConnectTimeout(merged.connectionTimeout)
                    .setIdleConnectionTimeout(merged.idleTimeout)
                    .setTimeout(merged.timeout)
                    .setClientName(merged.clientName)
                    .setConnectionMinimumIdleSize(merged.idleSize)
                    .setConnectionPoolSize(merged.poolSize);
            // Same rule as the other topologies: credentials are set only with a password.
            if (StringUtils.hasText(merged.password)) {
                serverConfig.setUsername(merged.username);
                serverConfig.setPassword(merged.password);
            }

            String url = null;
            // A Spring url or host takes precedence over anything under hope.redis; Spring's host
            // counts only when spring.data.redis.host is set, as it defaults to localhost. Within
            // each source, an explicit url beats host plus port.
            if (StringUtils.hasText(redisProperties.getUrl()) || environment.containsProperty("spring.data.redis.host")) {
                if (StringUtils.hasText(redisProperties.getUrl())) {
                    url = redisProperties.getUrl();
                } else {
                    String prefix = (redisProperties.getSsl() != null && redisProperties.getSsl().isEnabled()) ?
                            REDISS_PROTOCOL_PREFIX : REDIS_PROTOCOL_PREFIX;
                    url = prefix + redisProperties.getHost() + ":" + redisProperties.getPort();
                }
            } else if (StringUtils.hasText(hopeRedisProperties.getUrl())) {
                url = hopeRedisProperties.getUrl();
            } else if (StringUtils.hasText(hopeRedisProperties.getHost())) {
                String prefix = hopeRedisProperties.isSsl() ? REDISS_PROTOCOL_PREFIX : REDIS_PROTOCOL_PREFIX;
                url = prefix + hopeRedisProperties.getHost() + ":" + hopeRedisProperties.getPort();
            }

            // Fails at startup when neither source gives a URL or host, rather than letting
            // Redisson start with no address.
            if (!StringUtils.hasText(url)) {
                throw HopeErrorDetailException
                        .builder()
                        .setMessage("NO_REDIS_URL_CONFIG neither in 'spring.redis' nor 'hope.redis' you can set url or host+port")
                        .build();
            }
            // The chosen URL is used as written and is not passed through convert.
            serverConfig.setAddress(url);
        }
        if (config == null) {
            throw HopeErrorDetailException.builder().build();
        }
        // The destroyMethod on the bean makes Spring call shutdown on this client when the context
        // closes.
        return Redisson.create(config);
    }

    private Config sentinelConfig(DataRedisProperties.Sentinel properties, final MergedCommonProperties merged) {
        Config config = new Config();
        List<String> nodes = properties.getNodes();
        SentinelServersConfig serversConfig = config.useSentinelServers()
                .setMasterName(properties.getMaster())
                // sentinel nodes
                .addSentinelAddress(convert(nodes))
                .setDatabase(merged.database)
                .setConnectTimeout(merged.connectionTimeout)
                .setIdleConnectionTimeout(merged.idleTimeout)
                .setTimeout(merged.timeout)
                .setClientName(merged.clientName)
                .setMasterConnectionPoolSize(merged.poolSize)
                .setMasterConnectionMinimumIdleSize(merged.idleSize)
                .setSlaveConnectionPoolSize(merged.poolSize)
                .setSlaveConnectionMinimumIdleSize(merged.idleSize);

        if (StringUtils.hasText(merged.password)) {
            serversConfig.setUsername(merged.username);
            serversConfig.setPassword(merged.password);
        }
        return config;
    }

    // Any exception while reading or parsing the YAML is logged and swallowed, and the method
    // returns null so that redisson falls back to property-based settings.
    private Config fromConfig() {
        Config config = null;
        try {
            config = Config.fromYAML(hopeRedisProperties.getConfig().getURL());
        } catch (Exception e) {
            logger.error("fail load {}", hopeRedisProperties.getConfig(), e);
        }
        return config;
    }

    // Pool size, idle size and idle timeout come only from hope.redis. Connect timeout, timeout,
    // username, password, client name and database prefer Spring's value and fall back to
    // hope.redis. For example, spring timeout 2s gives 2000; with no Spring timeout and a hope
    // timeout of 5000 it gives 5000; with neither it stays at 10000.
    private MergedCommonProperties merge(HopeRedisProperties hopeRedisProperties,
                                         DataRedisProperties redisProperties) {
        MergedCommonProperties mergedCommonProperties = new MergedCommonProperties();
        if (isSet(hopeRedisProperties.getPoolSize())) {
            mergedCommonProperties.setPoolSize(hopeRedisProperties.getPoolSize());
        }
        if (isSet(hopeRedisProperties.getIdleSize())) {
            mergedCommonProperties.setIdleSize(hopeRedisProperties.getIdleSize());
        }
        if (redisProperties.getConnectTimeout() != null) {
            // Durations become int milliseconds; a value above Integer.MAX_VALUE ms wraps when
            // cast.
            mergedCommonProperties.setConnectionTimeout((int) redisProperties.getConnectTimeout().toMillis());
        } else if (isSet(hopeRedisProperties.getConnectionTimeout())) {
            mergedCommonProperties.setConnectionTimeout(hopeRedisProperties.getConnectionTimeout());
        }
        if (redisProperties.getTimeout() != null) {
            mergedCommonProperties.setTimeout((int) redisProperties.getTimeout().toMillis());
        } else if (isSet(hopeRedisProperties.getTimeout())) {
            mergedCommonProperties.setTimeout(hopeRedisProperties.getTimeout());
        }
        if (isSet(hopeRedisProperties.getIdleTimeout())) {
            mergedCommonProperties.setIdleTimeout(hopeRedisProperties.getIdleTimeout());
        }
        if (StringUtils.hasText(redisProperties.getUsername())) {
            mergedCommonProperties.setUsername(redisProperties.getUsername());
        } else if (StringUtils.hasText(hopeRedisProperties.getUsername())) {
            mergedCommonProperties.setUsername(hopeRedisProperties.getUsername());
        }

        if (StringUtils.hasText(redisProperties.getPassword())) {
            mergedCommonProperties.setPassword(redisProperties.getPassword());
        } else if (StringUtils.hasText(hopeRedisProperties.getPassword())) {
            mergedCommonProperties.setPassword(hopeRedisProperties.getPassword());
        }

        if (StringUtils.hasText(redisProperties.getClientName())) {
            mergedCommonProperties.setClientName(redisProperties.getClientName());
        } else if (StringUtils.hasText(hopeRedisProperties.getClientName())) {
            mergedCommonProperties.setClientName(hopeRedisProperties.getClientName());
        }
        // Database 0 counts as unset, so with Spring at 0 and hope.redis at 3 the index is 3.
        // Database 0 can only be reached when both sources are 0 or less.
        if (redisProperties.getDatabase() > 0) {
            mergedCommonProperties.database = redisProperties.getDatabase();
        } else if (hopeRedisProperties.getDatabase() > 0) {
            mergedCommonProperties.database = hopeRedisProperties.getDatabase();
        }

        return mergedCommonProperties;
    }

    // Null, zero and negative values all count as unset, so the defaults in MergedCommonProperties
    // stay in place.
    private boolean isSet(final Integer given) {
        return given != null && given > 0;
    }

    // Defaults are 20 pooled and 5 idle connections, and in milliseconds 60000 idle timeout, 3000
    // connect timeout and 10000 command timeout. The topology builders read the fields directly
    // rather than through the getters.
    private static class MergedCommonProperties {
        /**
         * Assigned directly by merge, not through a setter.
         */
        private int database = 0;
        private Integer poolSize = 20;
        private Integer idleSize = 5;
        private Integer idleTimeout = 60000;
        private Integer connectionTimeout = 3000;
        private Integer timeout = 10000;
        /**
         * Username, password and client name stay null when neither source has text for them; a
         * null password means no credentials are set on the server config.
         */
        private String username;
        private String password;
        private String clientName;

        public Integer getPoolSize() {
            return poolSize;
        }

        public MergedCommonProperties setPoolSize(final Integer poolSize) {
            this.poolSize = poolSize;
            return this;
        }

        public Integer getIdleSize() {
            return idleSize;
        }

        public MergedCommonProperties setIdleSize(final Integer idleSize) {
            this.idleSize = idleSize;
            return this;
        }

        public Integer getIdleTimeout() {
            return idleTimeout;
        }

        public MergedCommonProperties setIdleTimeout(final Integer idleTimeout) {
            this.idleTimeout = idleTimeout;
            return this;
        }

        public Integer getConnectionTimeout() {
            return connectionTimeout;
        }

        public MergedCommonProperties setConnectionTimeout(final Integer connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Integer getTimeout() {
            return timeout;
        }

        public MergedCommonProperties setTimeout(final Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        public String getUsername() {
            return username;
        }

        public MergedCommonProperties setUsername(final String username) {
            this.username = username;
            return this;
        }

        public String getPassword() {
            return password;
        }

        public MergedCommonProperties setPassword(final String password) {
            this.password = password;
            return this;
        }

        public String getClientName() {
            return clientName;
        }

        public MergedCommonProperties setClientName(final String clientName) {
            this.clientName = clientName;
            return this;
        }
    }
}
