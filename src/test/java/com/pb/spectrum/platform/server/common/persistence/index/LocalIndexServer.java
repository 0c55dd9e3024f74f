package com.pb.spectrum.platform.server.common.persistence.index;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.api.persistence.index.search.SearchBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.codelibs.opensearch.runner.OpenSearchRunner;
import org.opensearch.client.Request;
import org.opensearch.client.RestClient;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The host's part for the tests and the example: one real OpenSearch 2.19 node in this JVM, bound to 127.0.0.1
 * only, with its data and path.repo under target/, started once and closed at the JVM's exit; the module's Spring
 * context pointed at it; and Hazelcast members that never leave this machine.
 */
public final class LocalIndexServer {

    /**
     * Node data and the snapshot repository both live here, and start() deletes the whole tree
     * first.
     */
    public static final Path BASE = Paths.get("target", "opensearch").toAbsolutePath();
    public static final Path REPO = BASE.resolve("repo");
    /**
     * Lies under path.repo (REPO), as the node accepts file system repositories only there.
     */
    public static final Path SNAPSHOTS = REPO.resolve("index-snapshots");

    private static String url;
    private static OpenSearchRunner runner;
    private static ClassPathXmlApplicationContext context;

    private LocalIndexServer() {
    }

    /**
     * @return the URL of the node, started on the first call
     */
    public static synchronized String start() throws IOException {
        if (url == null) {
            // Every JVM starts with an empty node; indices or snapshots left by an earlier run
            // would change the counts the tests assert.
            deleteTree(BASE);
            int port = freePort();
            runner = new OpenSearchRunner();
            runner.onBuild((index, settings) -> settings
                    .put("network.host", "127.0.0.1")
                    .put("http.port", port)
                    .put("discovery.type", "single-node")
                    .put("path.repo", REPO.toString())
                    .put("cluster.routing.allocation.disk.threshold_enabled", false));
            runner.build(OpenSearchRunner.newConfigs().basePath(BASE.toString()).numOfNode(1));
            // Waits until the primaries are assigned before any test uses the node.
            runner.ensureYellow();
            // Closes the context and the node at exit even when nothing calls stop().
            Runtime.getRuntime().addShutdownHook(new Thread(LocalIndexServer::stop));
            // url is set only once the node is up, so after a failed start the next call tries
            // again.
            url = "http://127.0.0.1:" + port;
        }
        return url;
    }

    /**
     * @return the module's Spring context against the node, snapshots enabled under path.repo; loaded once
     */
    public static synchronized ClassPathXmlApplicationContext context() throws IOException {
        if (context == null) {
            // Set before the context is created, so it can pick them up.
            System.setProperty("index.url", start());
            System.setProperty("index.snapshot.enabled", "true");
            System.setProperty("index.snapshot.location", SNAPSHOTS.toString());
            context = new ClassPathXmlApplicationContext("META-INF/spring/index-context.xml");
        }
        return context;
    }

    /**
     * Closes the context and the node
     */
    public static synchronized void stop() {
        if (context != null) {
            context.close();
            // Cleared, so a later context() call builds a new one.
            context = null;
        }
        if (runner != null) {
            try {
                runner.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            runner = null;
            // Cleared, so a later start() starts a new node.
            url = null;
        }
    }

    /**
     * @return a new Hazelcast member on 127.0.0.1 that joins nothing and does not phone home
     */
    public static HazelcastInstance hazelcast() {
        Config config = new Config();
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.socket.bind.any", "false");
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(false);
        join.getAutoDetectionConfig().setEnabled(false);
        return Hazelcast.newHazelcastInstance(config);
    }

    /**
     * @return the node's JSON answer to GET path, read with a client of the context's factory
     */
    public static JsonNode get(String path) throws IOException {
        return perform(new Request("GET", path));
    }

    /**
     * @return the node's JSON answer to PUT path with the JSON body
     */
    public static JsonNode put(String path, String body) throws IOException {
        Request request = new Request("PUT", path);
        request.setJsonEntity(body);
        return perform(request);
    }

    private static JsonNode perform(Request request) throws IOException {
        // A new client for each request, closed when the answer has been read.
        try (RestClient client = context().getBean(RestClientFactory.class).getClient()) {
            return new ObjectMapper().readTree(client.performRequest(request).getEntity().getContent());
        }
    }

    public static Search matchAll() {
        return SearchBuilder.builder().query(QueryBuilder.builder().matchAll()).build();
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for any free loopback port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order deletes the children before their folder.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try {
                        Files.delete(path);
                    } catch (IOException e) {
                        // forEach cannot throw checked exceptions, so the error is wrapped.
                        throw new UncheckedIOException(e);
                    }
                });
            }
        }
    }
}
