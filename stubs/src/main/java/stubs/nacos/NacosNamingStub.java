package stubs.nacos;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Nacos server, which no registry serves: the part of the naming HTTP API under
 * /nacos/v1 that nacos-client 1.4.2 calls for Dubbo's Nacos registry. It registers, deregisters
 * and lists instances, kept in memory per namespace and grouped service name, answers heartbeats
 * and the server status. No configuration service, cluster, health check or push.
 * Started by {@link #main} on the port that the system property nacos.port names (8848 by default).
 */
public final class NacosNamingStub implements AutoCloseable {

    private static final String DEFAULT_GROUP = "DEFAULT_GROUP";

    private final ObjectMapper mapper = new ObjectMapper();

    /** "namespace##group@@service" to "ip#port#cluster" to instance. */
    private final Map<String, Map<String, Map<String, Object>>> services = new ConcurrentHashMap<>();

    private final HttpServer server;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private NacosNamingStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/ns/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * @param port the port, or 0 for a free one
     */
    public static NacosNamingStub start(int port) throws IOException {
        return new NacosNamingStub(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        NacosNamingStub stub = start(Integer.getInteger("nacos.port", 8848));
        System.out.println("Nacos naming stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            switch (route) {
                case "POST /nacos/v1/ns/instance":
                    register(params);
                    reply(exchange, 200, "ok");
                    break;
                case "DELETE /nacos/v1/ns/instance":
                    instances(params).remove(instanceKey(params));
                    reply(exchange, 200, "ok");
                    break;
                case "PUT /nacos/v1/ns/instance/beat":
                    // Unlike a Nacos server, a beat here only checks that the instance exists and
                    // records nothing. An instance whose beats stop stays listed with the healthy
                    // flag it was registered with until a DELETE removes it, whereas Nacos marks
                    // it unhealthy and later drops it if it is ephemeral.
                    boolean known = instances(params).containsKey(instanceKey(params));
                    reply(exchange, 200, mapper.writeValueAsString(Map.of("clientBeatInterval", 5000,
                            "code", known ? 10200 : 20404, "lightBeatEnabled", true)));
                    break;
                case "GET /nacos/v1/ns/instance/list":
                    reply(exchange, 200, mapper.writeValueAsString(list(params)));
                    break;
                case "GET /nacos/v1/ns/operator/metrics":
                    reply(exchange, 200, mapper.writeValueAsString(Map.of("status", "UP")));
                    break;
                default:
                    reply(exchange, 404, "no such API: " + route);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void register(Map<String, String> params) throws IOException {
        Map<String, Object> instance = new LinkedHashMap<>();
        String ip = params.get("ip");
        int port = Integer.parseInt(params.get("port"));
        String cluster = params.getOrDefault("clusterName", "DEFAULT");
        instance.put("instanceId", instanceKey(params) + "#" + groupedName(params));
        instance.put("ip", ip);
        instance.put("port", port);
        instance.put("weight", Double.parseDouble(params.getOrDefault("weight", "1.0")));
        instance.put("healthy", Boolean.parseBoolean(params.getOrDefault("healthy", "true")));
        instance.put("enabled", Boolean.parseBoolean(params.getOrDefault("enable", "true")));
        instance.put("ephemeral", Boolean.parseBoolean(params.getOrDefault("ephemeral", "true")));
        instance.put("clusterName", cluster);
        instance.put("serviceName", groupedName(params));
        String metadata = params.get("metadata");
        instance.put("metadata", metadata == null || metadata.isEmpty() ? Map.of()
                : mapper.readValue(metadata, new TypeReference<Map<String, String>>() { }));
        instances(params).put(instanceKey(params), instance);
    }

    private Map<String, Object> list(Map<String, String> params) {
        String clusters = params.getOrDefault("clusters", "");
        boolean healthyOnly = Boolean.parseBoolean(params.get("healthyOnly"));
        List<Map<String, Object>> hosts = new ArrayList<>();
        for (Map<String, Object> instance : instances(params).values()) {
            boolean inCluster = clusters.isEmpty() || List.of(clusters.split(",")).contains(instance.get("clusterName"));
            if (inCluster && (!healthyOnly || Boolean.TRUE.equals(instance.get("healthy")))) {
                hosts.add(instance);
            }
        }
        String groupedName = groupedName(params);
        Map<String, Object> serviceInfo = new LinkedHashMap<>();
        serviceInfo.put("name", groupedName);
        serviceInfo.put("groupName", groupedName.substring(0, groupedName.indexOf("@@")));
        serviceInfo.put("clusters", clusters);
        serviceInfo.put("cacheMillis", 10000);
        serviceInfo.put("lastRefTime", System.currentTimeMillis());
        serviceInfo.put("hosts", hosts);
        return serviceInfo;
    }

    private Map<String, Map<String, Object>> instances(Map<String, String> params) {
        String namespace = params.getOrDefault("namespaceId", "public");
        return services.computeIfAbsent(namespace + "##" + groupedName(params), key -> new ConcurrentHashMap<>());
    }

    private static String groupedName(Map<String, String> params) {
        String serviceName = params.get("serviceName");
        return serviceName.contains("@@") ? serviceName : params.getOrDefault("groupName", DEFAULT_GROUP) + "@@" + serviceName;
    }

    private static String instanceKey(Map<String, String> params) {
        return params.get("ip") + "#" + params.get("port") + "#" + params.getOrDefault("clusterName", "DEFAULT");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int idx = pair.indexOf('=');
            String name = URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), StandardCharsets.UTF_8);
            params.put(name, idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
