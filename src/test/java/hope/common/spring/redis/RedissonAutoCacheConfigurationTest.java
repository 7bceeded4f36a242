/*
 * Starts real redis-server processes through RedisServer and checks what a Spring context builds
 * from the hope.redis properties. The context should hold blocking, reactive and Rx Redisson
 * clients and a connection factory behind StringRedisTemplate, and it should hold none of these
 * unless hope.redis.enable is true. Tests write through the template and read back with redis-cli
 * to prove the context reached the intended server. They cover which address source wins, the
 * single, master-slave, sentinel and cluster layouts, and password authentication. One server is
 * shared by the whole class, and the layout tests start extra servers and close them before
 * returning.
 */
package hope.common.spring.redis;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.redisson.api.RedissonClient;
import org.redisson.api.RedissonReactiveClient;
import org.redisson.api.RedissonRxClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.assertj.AssertableApplicationContext;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.ContextConsumer;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

class RedissonAutoCacheConfigurationTest {
    /**
     * Shared by every test. It is started once in start and stopped in stop.
     */
    private static RedisServer server;
    // A port with no server: a client pointed at it cannot start.
    private static final String DEAD = "redis://127.0.0.1:1";

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);

    @BeforeAll
    static void start() throws Exception {
        server = new RedisServer();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void enabledContextWritesAndReadsThroughTheConfiguredServer() {
        // Host and port point at the shared server. The client name is checked afterwards in the
        // server's client list.
        runner.withPropertyValues("hope.redis.enable=true", "hope.redis.host=127.0.0.1", "hope.redis.port=" + server.port,
                "hope.redis.client-name=hope-test").run(context -> {
                    context.getBean(StringRedisTemplate.class).opsForValue().set("greeting", "hello");
                    // Reading back with redis-cli proves the template wrote to this server and not
                    // to a default address.
                    assertThat(server.cli("get", "greeting")).isEqualTo("hello");
                    assertThat(context.getBean(RedissonClient.class).<String>getBucket("greeting", StringCodec.INSTANCE).get()).isEqualTo("hello");
                    // countExists returns 1 for the single key, so the reactive and Rx clients
                    // reach the same server.
                    assertThat(context.getBean(RedissonReactiveClient.class).getKeys().countExists("greeting").block()).isEqualTo(1L);
                    assertThat(context.getBean(RedissonRxClient.class).getKeys().countExists("greeting").blockingGet()).isEqualTo(1L);
                    assertThat(server.cli("client", "list")).contains("name=hope-test");
                });
    }

    @Test
    void springUrlWinsOverHopeAndConfigFileWinsOverBoth(@TempDir Path dir) throws Exception {
        // Only the Spring URL points at a live server, so the context starts and counts keys only
        // if that URL was chosen over hope.redis.url.
        runner.withPropertyValues("hope.redis.enable=true", "spring.data.redis.url=" + server.address(), "hope.redis.url=" + DEAD)
                .run(context -> assertThat(context.getBean(RedissonClient.class).getKeys().count()).isNotNegative());
        // A minimal Redisson YAML config that names the live server as its single server.
        Path yaml = Files.writeString(dir.resolve("redisson.yaml"), "singleServerConfig:\n  address: \"" + server.address() + "\"\n");
        // Both URLs now point at the dead port, so a working client shows that the config file
        // took precedence.
        runner.withPropertyValues("hope.redis.enable=true", "hope.redis.config=file:" + yaml, "spring.data.redis.url=" + DEAD, "hope.redis.url=" + DEAD)
                .run(context -> assertThat(context.getBean(RedissonClient.class).getKeys().count()).isNotNegative());
    }

    @Test
    void springHostCountsOnlyWhenSet() {
        // spring.data.redis.host and port are set explicitly here, so they beat the dead
        // hope.redis.url.
        runner.withPropertyValues("hope.redis.enable=true", "spring.data.redis.host=127.0.0.1", "spring.data.redis.port=" + server.port,
                "hope.redis.url=" + DEAD).run(context -> assertThat(context.getBean(RedissonClient.class).getKeys().count()).isNotNegative());
        // With only enable set there is no address source, so Spring's default host is not used
        // and startup fails with a root cause mentioning NO_REDIS_URL_CONFIG.
        runner.withPropertyValues("hope.redis.enable=true").run(context -> assertThat(context.getStartupFailure())
                .rootCause().hasMessageContaining("NO_REDIS_URL_CONFIG"));
    }

    @Test
    void masterSlaveAndSentinelLayouts(@TempDir Path dir) throws Exception {
        // The slave replicates the shared server, and two sentinels watch it under the name main.
        try (RedisServer slave = new RedisServer("--replicaof", "127.0.0.1", String.valueOf(server.port));
                RedisServer sentinel1 = sentinel(dir.resolve("s1.conf")); RedisServer sentinel2 = sentinel(dir.resolve("s2.conf"))) {
            runner.withPropertyValues("hope.redis.enable=true", "hope.redis.master.master=" + server.address(),
                    "hope.redis.master.slaves=127.0.0.1:" + slave.port).run(context -> {
                        context.getBean(StringRedisTemplate.class).opsForValue().set("layout", "master-slave");
                        assertThat(server.cli("get", "layout")).isEqualTo("master-slave");
                    });
            // Waits up to about 10 seconds (100 tries of 100 ms) until sentinel1 has discovered
            // the other sentinel for main, so the layout is ready before the context connects.
            for (int i = 0; i < 100 && sentinel1.cli("sentinel", "sentinels", "main").isEmpty(); i++) {
                Thread.sleep(100);
            }
            // A write through the master found by the sentinels must land on the shared server.
            runner.withPropertyValues("hope.redis.enable=true", "hope.redis.sentinel.master=main",
                    "hope.redis.sentinel.nodes=127.0.0.1:" + sentinel1.port + ",127.0.0.1:" + sentinel2.port).run(context -> {
                        context.getBean(StringRedisTemplate.class).opsForValue().set("layout", "sentinel");
                        assertThat(server.cli("get", "layout")).isEqualTo("sentinel");
                    });
        }
    }

    private static RedisServer sentinel(Path config) throws Exception {
        // A quorum of 1 lets a single sentinel agree on the master. The config path goes first in
        // the arguments, as RedisServer expects.
        Files.writeString(config, "sentinel monitor main 127.0.0.1 " + server.port + " 1\n");
        return new RedisServer(config.toString(), "--sentinel");
    }

    @Test
    void passwordWithoutUsernameAuthenticates() throws Exception {
        // Fresh servers are used so the password applies to them and not to the shared one.
        try (RedisServer master = new RedisServer(); RedisServer slave = new RedisServer()) {
            master.cli("config", "set", "requirepass", "secret");
            slave.cli("config", "set", "requirepass", "secret");
            // Each run increments the auth key once.
            ContextConsumer<AssertableApplicationContext> increment = context -> context.getBean(StringRedisTemplate.class).opsForValue().increment("auth");
            ApplicationContextRunner secured = runner.withPropertyValues("hope.redis.enable=true", "hope.redis.password=secret");
            secured.withPropertyValues("hope.redis.url=" + master.address()).run(increment);
            // The master-slave layout uses the same password, again without a username.
            secured.withPropertyValues("hope.redis.master.master=" + master.address(), "hope.redis.master.slaves=" + slave.address()).run(increment);
            // One successful increment per layout leaves auth at 2 on the master. redis-cli needs
            // the password too.
            assertThat(master.cli("-a", "secret", "--no-auth-warning", "get", "auth")).isEqualTo("2");
        }
    }

    @Test
    void clusterLayout(@TempDir Path dir) throws Exception {
        // Three nodes are the fewest that redis-cli accepts for cluster create. Keeping them in an
        // array lets finally close however many of them started.
        RedisServer[] nodes = new RedisServer[3];
        try {
            List<String> create = new ArrayList<>(List.of("--cluster", "create"));
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = new RedisServer("--cluster-enabled", "yes", "--cluster-config-file", dir.resolve("nodes" + i + ".conf").toString());
                create.add("127.0.0.1:" + nodes[i].port);
            }
            // --cluster-yes answers the confirmation prompt, so the command does not wait for
            // input.
            create.add("--cluster-yes");
            nodes[0].cli(create.toArray(String[]::new));
            // Waits up to about 10 seconds for slot assignment to reach cluster_state:ok.
            for (int i = 0; i < 100 && !nodes[0].cli("cluster", "info").contains("cluster_state:ok"); i++) {
                Thread.sleep(100);
            }
            // Only one node is named, and the client learns the rest of the cluster from it.
            runner.withPropertyValues("hope.redis.enable=true", "spring.data.redis.cluster.nodes=127.0.0.1:" + nodes[0].port).run(context -> {
                StringRedisTemplate template = context.getBean(StringRedisTemplate.class);
                for (String key : List.of("a", "b", "c", "d")) {
                    template.opsForValue().set(key, key + "!");
                    assertThat(template.opsForValue().get(key)).isEqualTo(key + "!");
                }
            });
        } finally {
            // A slot stays null if its server never started, and null slots are skipped.
            for (RedisServer node : nodes) {
                if (node != null) {
                    node.close();
                }
            }
        }
    }

    @Test
    void nothingIsMadeWithoutEnable() {
        // Without hope.redis.enable the context has neither a Redisson client nor a connection
        // factory.
        runner.run(context -> {
            assertThat(context).doesNotHaveBean(RedissonClient.class);
            assertThat(context).doesNotHaveBean(RedissonConnectionFactory.class);
        });
    }

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }
}
