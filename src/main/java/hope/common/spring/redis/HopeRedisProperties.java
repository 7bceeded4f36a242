/*
 * Binds the hope.redis settings that RedissonAutoCacheConfiguration reads beside Spring's own
 * spring.data.redis ones: a Redisson YAML file, the sentinel, cluster and master/slave layouts, the
 * single server address, and the connection pool, timeout and credential values.
 */
package hope.common.spring.redis;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.data.redis.autoconfigure.DataRedisProperties;
import org.springframework.core.io.Resource;

@ConfigurationProperties(prefix = HopeRedisProperties.PREFIX)
public class HopeRedisProperties {

    public static final String PREFIX = "hope.redis";

    /**
     * A Redisson YAML config file; when it exists it wins over every other setting.
     */
    private Resource config;

    /**
     * Sentinel layout, null unless configured.
     */
    private DataRedisProperties.Sentinel sentinel;

    /**
     * Cluster layout, null unless configured.
     */
    private DataRedisProperties.Cluster cluster;

    /**
     * Master/slave layout, null unless configured.
     */
    private Master master;

    /**
     * Single server url, such as redis://user:password@example.com:6379; wins over host and port.
     */
    private String url;

    private String host;

    private int port = 6379;

    /**
     * Whether host and port are reached through rediss://.
     */
    private boolean ssl;

    /**
     * Connection pool size; unset, zero or negative keeps the default of 20.
     */
    private Integer poolSize;

    /**
     * Minimum idle connections; unset, zero or negative keeps the default of 5.
     */
    private Integer idleSize;

    /**
     * Connect timeout in milliseconds.
     */
    private Integer connectionTimeout;

    /**
     * Command timeout in milliseconds.
     */
    private Integer timeout;

    /**
     * Idle connection timeout in milliseconds.
     */
    private Integer idleTimeout;

    private String username;

    private String password;

    private String clientName;

    private int database;

    public Resource getConfig() {
        return config;
    }

    public HopeRedisProperties setConfig(Resource config) {
        this.config = config;
        return this;
    }

    public DataRedisProperties.Sentinel getSentinel() {
        return sentinel;
    }

    public HopeRedisProperties setSentinel(DataRedisProperties.Sentinel sentinel) {
        this.sentinel = sentinel;
        return this;
    }

    public DataRedisProperties.Cluster getCluster() {
        return cluster;
    }

    public HopeRedisProperties setCluster(DataRedisProperties.Cluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public Master getMaster() {
        return master;
    }

    public HopeRedisProperties setMaster(Master master) {
        this.master = master;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public HopeRedisProperties setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getHost() {
        return host;
    }

    public HopeRedisProperties setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public HopeRedisProperties setPort(int port) {
        this.port = port;
        return this;
    }

    public boolean isSsl() {
        return ssl;
    }

    public HopeRedisProperties setSsl(boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public Integer getPoolSize() {
        return poolSize;
    }

    public HopeRedisProperties setPoolSize(Integer poolSize) {
        this.poolSize = poolSize;
        return this;
    }

    public Integer getIdleSize() {
        return idleSize;
    }

    public HopeRedisProperties setIdleSize(Integer idleSize) {
        this.idleSize = idleSize;
        return this;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public HopeRedisProperties setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public HopeRedisProperties setTimeout(Integer timeout) {
        this.timeout = timeout;
        return this;
    }

    public Integer getIdleTimeout() {
        return idleTimeout;
    }

    public HopeRedisProperties setIdleTimeout(Integer idleTimeout) {
        this.idleTimeout = idleTimeout;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public HopeRedisProperties setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public HopeRedisProperties setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getClientName() {
        return clientName;
    }

    public HopeRedisProperties setClientName(String clientName) {
        this.clientName = clientName;
        return this;
    }

    public int getDatabase() {
        return database;
    }

    public HopeRedisProperties setDatabase(int database) {
        this.database = database;
        return this;
    }

    /**
     * config master/slave: the master address and the slave addresses.
     */
    public static class Master {
        private String master;

        private List<String> slaves;

        public String getMaster() {
            return master;
        }

        public Master setMaster(String master) {
            this.master = master;
            return this;
        }

        public List<String> getSlaves() {
            return slaves;
        }

        public Master setSlaves(List<String> slaves) {
            this.slaves = slaves;
            return this;
        }
    }
}
