/*
 * Keeps login tokens, namespaces and configs in memory. HTTP calls go through serve and gRPC unary
 * calls through handle, and both take the instance lock, so the two paths change the same maps one
 * at a time. start must run before stop.
 */
package com.rallavex.stubs;

import com.alibaba.nacos.api.config.remote.request.ConfigPublishRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigRemoveRequest;
import com.alibaba.nacos.api.config.remote.response.ConfigPublishResponse;
import com.alibaba.nacos.api.config.remote.response.ConfigRemoveResponse;
import com.alibaba.nacos.api.grpc.auto.BiRequestStreamGrpc;
import com.alibaba.nacos.api.grpc.auto.Payload;
import com.alibaba.nacos.api.grpc.auto.RequestGrpc;
import com.alibaba.nacos.api.remote.request.HealthCheckRequest;
import com.alibaba.nacos.api.remote.request.Request;
import com.alibaba.nacos.api.remote.request.ServerCheckRequest;
import com.alibaba.nacos.api.remote.response.ErrorResponse;
import com.alibaba.nacos.api.remote.response.HealthCheckResponse;
import com.alibaba.nacos.api.remote.response.Response;
import com.alibaba.nacos.api.remote.response.ServerCheckResponse;
import com.alibaba.nacos.common.remote.PayloadRegistry;
import com.alibaba.nacos.common.remote.client.grpc.GrpcUtils;
import com.alibaba.nacos.common.utils.IoUtils;
import com.alibaba.nacos.common.utils.JacksonUtils;
import com.alibaba.nacos.shaded.io.grpc.Server;
import com.alibaba.nacos.shaded.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import com.alibaba.nacos.shaded.io.grpc.stub.StreamObserver;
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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for a Nacos config server, for running and testing the tool where no real server can be
 * had. It keeps namespaces and configs in memory and serves what NacosUtils and nacos-client 2.1.0
 * call: login, namespaces and configs over HTTP under /nacos on its port, and config publish and
 * remove over gRPC on port + 1000. Settings: nacos.port (8848), nacos.username and nacos.password
 * (nacos / nacos).
 */
public class NacosConfigServerStub {

    private final int port;
    private final String username;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** namespace id -> show name; "" is public */
    private final Map<String, String> namespaces = new LinkedHashMap<>();
    /** tenant, group, dataId -> config item */
    private final Map<List<String>, Map<String, String>> configs = new LinkedHashMap<>();
    private HttpServer http;
    private Server grpc;

    public NacosConfigServerStub(int port, String username, String password) {
        this.port = port;
        this.username = username;
        this.password = password;
        namespaces.put("", "public");
    }

    public static void main(String[] args) throws IOException {
        NacosConfigServerStub stub = new NacosConfigServerStub(Integer.parseInt(System.getProperty("nacos.port", "8848")),
                System.getProperty("nacos.username", "nacos"), System.getProperty("nacos.password", "nacos"));
        stub.start();
        System.out.println("Nacos config server stand-in on http :" + stub.port + ", grpc :" + (stub.port + 1000));
    }

    public void start() throws IOException {
        PayloadRegistry.init();
        grpc = NettyServerBuilder.forPort(port + 1000).addService(new RequestGrpc.RequestImplBase() {
            @Override
            public void request(Payload payload, StreamObserver<Payload> observer) {
                Request request = (Request) GrpcUtils.parse(payload);
                Response response = handle(request);
                response.setRequestId(request.getRequestId());
                observer.onNext(GrpcUtils.convert(response));
                observer.onCompleted();
            }
        }).addService(new BiRequestStreamGrpc.BiRequestStreamImplBase() {
            @Override
            public StreamObserver<Payload> requestBiStream(StreamObserver<Payload> client) {
                // Takes the ConnectionSetupRequest; the stream stays open until the client ends it.
                return new StreamObserver<Payload>() {
                    // Payloads on this stream, the connection setup included, are dropped, so no
                    // connection is tracked and no change push is ever sent. Nacos, by contrast,
                    // registers the connection and notifies listeners over this stream.
                    @Override
                    public void onNext(Payload payload) {
                    }

                    @Override
                    public void onError(Throwable t) {
                    }

                    @Override
                    public void onCompleted() {
                        client.onCompleted();
                    }
                };
            }
        }).build().start();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/nacos/", this::serve);
        http.start();
    }

    public void stop() {
        http.stop(0);
        grpc.shutdownNow();
    }

    private synchronized Response handle(Request request) {
        if (request instanceof ServerCheckRequest) {
            return new ServerCheckResponse(UUID.randomUUID().toString());
        }
        if (request instanceof HealthCheckRequest) {
            return new HealthCheckResponse();
        }
        if (!(request instanceof ConfigPublishRequest || request instanceof ConfigRemoveRequest)) {
            // Config queries and listener requests also get 501 here, while Nacos answers them.
            return ErrorResponse.build(501, "not supported by this stand-in: " + request.getClass().getSimpleName());
        }
        if (!tokens.contains(String.valueOf(request.getHeader("accessToken")))) {
            return ErrorResponse.build(403, "unknown user!");
        }
        if (request instanceof ConfigPublishRequest) {
            ConfigPublishRequest publish = (ConfigPublishRequest) request;
            putConfig(publish.getTenant(), publish.getGroup(), publish.getDataId(), publish.getContent(), publish.getAdditionParam("type"));
            return ConfigPublishResponse.buildSuccessResponse();
        }
        ConfigRemoveRequest remove = (ConfigRemoveRequest) request;
        configs.remove(key(remove.getTenant(), remove.getGroup(), remove.getDataId()));
        return ConfigRemoveResponse.buildSuccessResponse();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(IoUtils.toString(exchange.getRequestBody(), "UTF-8")));
        int code = 200;
        Object body;
        synchronized (this) {
            if (path.equals("/nacos/v1/auth/users/login") && method.equals("POST")) {
                if (username.equals(params.get("username")) && password.equals(params.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    Map<String, Object> login = new LinkedHashMap<>();
                    login.put("accessToken", token);
                    // tokenTtl is only reported: a token here stays valid until the process stops,
                    // unlike Nacos, which rejects it once that many seconds have passed.
                    login.put("tokenTtl", 18000);
                    login.put("globalAdmin", true);
                    body = login;
                } else {
                    code = 403;
                    body = "unknown user!";
                }
            } else if (!tokens.contains(String.valueOf(params.containsKey("accessToken") ? params.get("accessToken") : exchange.getRequestHeaders().getFirst("accessToken")))) {
                code = 403;
                body = "unknown user!";
            } else if (path.equals("/nacos/v1/console/namespaces")) {
                body = method.equals("POST") ? createNamespace(params) : listNamespaces();
            } else if (path.equals("/nacos/v1/cs/configs")) {
                String tenant = params.getOrDefault("tenant", "");
                if (method.equals("GET")) {
                    // Every GET returns a page of exact matches. In Nacos, a GET without a search
                    // parameter returns the raw content of one config, and search=blur matches by
                    // pattern.
                    body = searchConfigs(tenant, params);
                } else if (method.equals("POST") && params.get("dataId") != null && params.get("group") != null && params.get("content") != null) {
                    putConfig(tenant, params.get("group"), params.get("dataId"), params.get("content"), params.get("type"));
                    body = true;
                } else if (method.equals("DELETE")) {
                    body = configs.remove(key(tenant, params.get("group"), params.get("dataId"))) != null;
                } else {
                    code = 400;
                    body = "dataId, group and content are required";
                }
            } else {
                code = 404;
                body = "not found: " + method + " " + path;
            }
        }
        byte[] bytes = (body instanceof String ? (String) body : JacksonUtils.toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof String ? "text/plain;charset=UTF-8" : "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean createNamespace(Map<String, String> params) {
        String id = params.getOrDefault("customNamespaceId", UUID.randomUUID().toString());
        namespaces.put(id, params.getOrDefault("namespaceName", id));
        return true;
    }

    private Map<String, Object> listNamespaces() {
        List<Map<String, Object>> data = new ArrayList<>();
        namespaces.forEach((id, name) -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("namespace", id);
            item.put("namespaceShowName", name);
            data.add(item);
        });
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("data", data);
        return result;
    }

    private Map<String, Object> searchConfigs(String tenant, Map<String, String> params) {
        String group = params.getOrDefault("group", "");
        String dataId = params.getOrDefault("dataId", "");
        List<Map<String, String>> found = configs.values().stream()
                .filter(c -> c.get("tenant").equals(tenant) && (group.isEmpty() || c.get("group").equals(group))
                        && (dataId.isEmpty() || c.get("dataId").equals(dataId)))
                .collect(Collectors.toList());
        int pageNo = Math.max(1, Integer.parseInt(params.getOrDefault("pageNo", "1")));
        int pageSize = Math.max(1, Integer.parseInt(params.getOrDefault("pageSize", "100")));
        int from = Math.min(found.size(), (pageNo - 1) * pageSize);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("totalCount", found.size());
        page.put("pageNumber", pageNo);
        page.put("pagesAvailable", (found.size() + pageSize - 1) / pageSize);
        page.put("pageItems", found.subList(from, Math.min(found.size(), from + pageSize)));
        return page;
    }

    private void putConfig(String tenant, String group, String dataId, String content, String type) {
        Map<String, String> item = new LinkedHashMap<>();
        item.put("dataId", dataId);
        item.put("group", group);
        item.put("tenant", tenant == null ? "" : tenant);
        item.put("content", content);
        item.put("type", type == null ? "text" : type);
        configs.put(key(tenant, group, dataId), item);
    }

    private static List<String> key(String tenant, String group, String dataId) {
        List<String> key = new ArrayList<>();
        key.add(tenant == null ? "" : tenant);
        key.add(group);
        key.add(dataId);
        return key;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
