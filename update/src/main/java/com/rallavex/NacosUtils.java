/*
 * Manages configuration on a Nacos server: it lists a group's configs, checks for and creates
 * namespaces, and publishes, writes or deletes configs. It does this either through the Nacos
 * client API or through raw HTTP calls. The HTTP paths first log in over a separate
 * HttpURLConnection to obtain an access token. They then build a client with initConfigService,
 * read that client's private HttpAgent by reflection and send the request through it. Each
 * synchronized operation ends by calling shutdownConfigService, which closes the client held in
 * the shared static field. Addresses without a colon get a port, 8848 by default, except in the
 * four-argument initConfigService overload.
 */
package com.rallavex;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.ConfigType;
import com.alibaba.nacos.client.config.NacosConfigService;
import com.alibaba.nacos.client.config.http.HttpAgent;
import com.alibaba.nacos.common.http.HttpRestResult;
import com.alibaba.nacos.shaded.com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * All operations share one static ConfigService field. initConfigService overwrites it and
 * shutdownConfigService closes whichever instance was created last. Because of this, concurrent
 * calls are serialised: each public method is synchronized and closes the
 * client in its finally block.
 */
public class NacosUtils {
    /**
     * Holds the client created by the most recent initConfigService call; shutdownConfigService
     * closes only this instance, so a client it replaced stays open unless it was closed earlier.
     */
    private static ConfigService configService;
    /**
     * Maps a lower-case file suffix to a Nacos config type name; publishNacosConfigV2 looks
     * suffixes up here, and a suffix with no entry yields null.
     */
    private static Map<String, String> fileFormatMap = new HashMap<>();
    public static final String NACOS_SERVER_KEY = "serverAddr";
    public static final String NAME_SPACE_KEY = "namespace";
    public static final String POINT_SEPARATOR = ".";
    public static final String AGENT = "agent";
    public static final String PAGE_NO = "pageNo";
    public static final String PAGE_NO_VALUE = "1";
    public static final String PAGE_SIZE = "pageSize";
    /**
     * queryNacosConfig requests only page 1 with this size, so at most 10000 items of a group are
     * returned.
     */
    public static final String PAGE_SIZE_VALUE = "10000";
    public static final String TENANT = "tenant";
    public static final String SEARCH = "search";
    public static final String SEARCH_TYPE = "accurate";
    /**
     * Request timeout in milliseconds, passed to every HttpAgent call below.
     */
    public static final Long TIMEOUT = 3000L;
    public static final String PAGE_ITEM = "pageItems";
    public static final String CONTENT = "content";
    public static final String GROUP = "group";
    public static final String CONFIG_HISTORY = "/v1/cs/history";
    private static Map<String, ConfigService> configServiceMap = Maps.newHashMap();
    static {
        // Both "yml" and "yaml" map to YAML, and "conf" is treated as properties; keys must stay
        // lower case because the lookup lower-cases the suffix first.
        fileFormatMap.put("yml", ConfigType.YAML.getType());
        fileFormatMap.put("yaml", ConfigType.YAML.getType());
        fileFormatMap.put("xml", ConfigType.XML.getType());
        fileFormatMap.put("json", ConfigType.JSON.getType());
        fileFormatMap.put("txt", ConfigType.TEXT.getType());
        fileFormatMap.put("html", ConfigType.HTML.getType());
        fileFormatMap.put("properties", ConfigType.PROPERTIES.getType());
        fileFormatMap.put("conf", ConfigType.PROPERTIES.getType());
    }

    /**
     * 获取 nacos 配置
     *
     * @param nacosServer 环境信息
     * @param namespace      命名空间
     * @param group          分组
     */
    public static synchronized Map<String, String> queryNacosConfig(String nacosServer, String namespace, String group, String nacosUsername, String nacosPassword, String nacosPort) {
        // Lists the group's configs as a dataId-to-content map by calling the config list endpoint
        // through the client's own HttpAgent.
        try {
            Map<String,String> headers = Maps.newHashMap();
            // A null or blank token leaves the headers empty, but the request is still sent.
            String accessToken = getAccessToken(nacosServer, nacosUsername, nacosPassword, nacosPort);
            if (StrUtil.isNotBlank(accessToken)) {
                headers.put("accesstoken", accessToken);
                headers.put("accessToken", accessToken);
            }

            // The cast and the reflective read both assume the factory returns a
            // NacosConfigService that has a declared field named "agent"; otherwise the exception
            // is wrapped by the catch below.
            NacosConfigService configService = (NacosConfigService)initConfigService(nacosServer, namespace, nacosUsername, nacosPassword, nacosPort);
            // getDeclaredField searches only this exact class, not its superclasses.
            Field agent = configService.getClass().getDeclaredField("agent");
            agent.setAccessible(true);
            HttpAgent httpAgent = (HttpAgent)agent.get(configService);
            final String url = "/v1/cs/configs";
            Map<String, String> params = new HashMap();
            params.put("group", group);
            params.put(PAGE_NO, PAGE_NO_VALUE);
            // An empty dataId with the group, tenant and "accurate" search asks for every config
            // of that group in that namespace.
            params.put("dataId", "");
            params.put(PAGE_SIZE, PAGE_SIZE_VALUE);
            params.put("tenant", namespace);
            params.put("search", "accurate");
            params.put("accesstoken", accessToken);
            params.put("accessToken", accessToken);
            HttpRestResult<String> result = httpAgent.httpGet(url, headers, params, "UTF-8", TIMEOUT);
            // A failed or null response throws here, and the catch below wraps it again, so
            // callers see a RuntimeException whose cause is this one.
            if (result == null || !result.ok()) {
                System.out.println("query nacos config is null,query failed!");
                throw new RuntimeException("query nacos config is null,query failed!");
            } else {
                JSONObject data = JSONObject.parseObject(result.getData());
                JSONArray pageItems = data.getJSONArray("pageItems");
                // No items yields null rather than an empty map, so callers must check for null.
                if (CollectionUtil.isEmpty(pageItems)) {
                    return null;
                }

                // Collectors.toMap throws IllegalStateException if two items share a dataId and
                // NullPointerException if a content is null; for example, items
                // {dataId:"a.yaml",content:"x"} and {dataId:"b.json",content:"y"} give {a.yaml=x,
                // b.json=y}.
                return pageItems.stream().collect(Collectors.toMap((object) -> {
                    JSONObject item = (JSONObject)object;
                    return item.getString("dataId");
                }, (object) -> {
                    JSONObject item = (JSONObject)object;
                    return item.getString("content");
                }));
            }
        } catch (Exception e) {
            // Logs the connection details and rethrows every failure, including the one thrown
            // above, as a RuntimeException.
            StringBuilder stringBuilder = (new StringBuilder("query nacos config failed!")).append("ip:").append(nacosServer).append(",port:").append(nacosPort).append(",namespace:").append(namespace).append(",group:").append(group);
            System.out.println(stringBuilder);
            throw new RuntimeException(e);
        } finally {
            shutdownConfigService();
        }
    }

    /**
     * 创建 nacos namespace
     *
     * @param serverAddr 地址
     * @param namespace     命名空间
     */
    public static synchronized void createNamespace(String serverAddr, String namespace, String nacosUsername, String nacosPassword, String nacosPort) {
        try {
            // The class monitor is reentrant, so this nested synchronized call is allowed;
            // namespaceExists also closes its own client before the one below is created.
            if (namespaceExists(serverAddr, namespace, nacosUsername, nacosPassword, nacosPort)) {
                System.out.println("nacos命名空间已存在,namespace:" + namespace);
                return;
            }
            Map<String,String> headers = Maps.newHashMap();
            String accessToken = getAccessToken(serverAddr, nacosUsername, nacosPassword, nacosPort);
            if (StrUtil.isNotBlank(accessToken)) {
                headers.put("accesstoken", accessToken);
                headers.put("accessToken", accessToken);
            }

            // The client is created with an empty namespace; the target namespace travels only in
            // the request parameters.
            NacosConfigService configService = (NacosConfigService)initConfigService(serverAddr, "", nacosUsername, nacosPassword, nacosPort);
            Field agent = configService.getClass().getDeclaredField("agent");
            agent.setAccessible(true);
            HttpAgent httpAgent = (HttpAgent)agent.get(configService);
            final String url = "/v1/console/namespaces";
            Map<String, String> params = new HashMap();
            // The id, display name and description are all set to the same given value.
            params.put("customNamespaceId", namespace);
            params.put("namespaceName", namespace);
            params.put("namespaceDesc", namespace);
            params.put("accesstoken", accessToken);
            params.put("accessToken", accessToken);
            HttpRestResult<String> result = httpAgent.httpPost(url, headers, params, "UTF-8", TIMEOUT);
            if (result == null || !result.ok()) {
                // This exception is caught below and wrapped in the connection-check message, so
                // its text ends up as the cause.
                throw new RuntimeException("create nacos namespace failed, response:" + result);
            }
        } catch (Exception e) {
            throw new RuntimeException("创建nacos命名空间失败，请检查nacos连接信息！", e);
        } finally {
            shutdownConfigService();
        }
    }

    public static synchronized boolean namespaceExists(String serverAddr, String namespace, String nacosUsername, String nacosPassword, String nacosPort) {
        // Lists all namespaces over HTTP and reports whether the given value matches any of them;
        // a null or non-OK response returns false instead of throwing.
        try {
            Map<String,String> headers = Maps.newHashMap();
            String accessToken = getAccessToken(serverAddr, nacosUsername, nacosPassword, nacosPort);
            if (StrUtil.isNotBlank(accessToken)) {
                headers.put("accesstoken", accessToken);
                headers.put("accessToken", accessToken);
            }
            NacosConfigService configService = (NacosConfigService)initConfigService(serverAddr, "", nacosUsername, nacosPassword, nacosPort);
            Field agent = configService.getClass().getDeclaredField("agent");
            agent.setAccessible(true);
            HttpAgent httpAgent = (HttpAgent)agent.get(configService);
            final String url = "/v1/console/namespaces";
            Map<String, String> params = new HashMap();
            params.put("accesstoken", accessToken);
            params.put("accessToken", accessToken);
            HttpRestResult<String> result = httpAgent.httpGet(url, headers, params, "UTF-8", TIMEOUT);
            if (result != null && result.ok()) {
                JSONObject data = JSONObject.parseObject(result.getData());
                // The response body is expected to carry the namespace list under "data"; an empty
                // or missing list means no match.
                JSONArray namespaces = data.getJSONArray("data");
                if (CollectionUtil.isEmpty(namespaces)) {
                    return false;
                } else {
                    Iterator iterator = namespaces.iterator();

                    JSONObject item;
                    // Stops at the first item whose "namespace" id or "namespaceShowName" equals
                    // the argument; for example, an argument of "dev" matches an item
                    // {namespace:"dev-id", namespaceShowName:"dev"}.
                    do {
                        if (!iterator.hasNext()) {
                            return false;
                        }

                        Object object = iterator.next();
                        item = (JSONObject)object;
                    } while(!StrUtil.equals(namespace, item.getString("namespace")) && !StrUtil.equals(namespace, item.getString("namespaceShowName")));

                    return true;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // Parse errors, cast errors and reflection errors all end up here; the finally still
            // closes the client.
            throw new RuntimeException("查询nacos命名空间失败，请检查nacos连接信息！", e);
        } finally {
            shutdownConfigService();
        }
    }

    /**
     * For example, "host" with port "" gives "host:8848", "host" with port "9000" gives
     * "host:9000", and "host:7000" is returned unchanged whatever the port is. Any colon counts,
     * and a null or blank address is returned unchanged.
     */
    static String normalizeServerAddr(String serverAddr, String port) {
        if (StrUtil.isBlank(serverAddr)) return serverAddr;
        if (serverAddr.contains(":")) return serverAddr; // 已含端口
        String p = StrUtil.isBlank(port) ? "8848" : port;
        return serverAddr + ":" + p;
    }

    /**
     * 创建 nacos config 服务
     *
     * @param nacosServer 环境信息
     * @param namespace      命名空间
     */
    public static ConfigService initConfigService(String nacosServer, String namespace, String nacosUsername, String nacosPassword, String nacosPort) {
        // Properties rejects null values, so a null address, namespace, username or password
        // throws NullPointerException here, outside the try, and it is not wrapped.
        Properties properties = new Properties();
        properties.put(NACOS_SERVER_KEY, normalizeServerAddr(nacosServer, nacosPort));
        properties.put(NAME_SPACE_KEY, namespace);
        properties.put("username", nacosUsername);
        properties.put("password", nacosPassword);

        try {
            // Replaces the shared field without closing any earlier client.
            configService = NacosFactory.createConfigService(properties);
            // Every caller therefore waits at least one second per client it creates; an interrupt
            // during the wait is wrapped like a creation failure.
            Thread.sleep(1000L);
            return configService;
        } catch (Exception e) {
            throw new RuntimeException("create nacos config service failed!", e);
        }
    }

    /**
     * 创建nacos config服务
     */
    public static ConfigService initConfigService(String nacosServer, String namespace, String nacosUsername,
                                                  String nacosPassword) {
        // Unlike the five-argument overload, the address is used as given, with no default port
        // added.
        Properties properties = new Properties();
        properties.put(NACOS_SERVER_KEY, nacosServer);
        properties.put(NAME_SPACE_KEY, namespace);
        properties.put("username", nacosUsername);
        properties.put("password", nacosPassword);

        try {
            configService = NacosFactory.createConfigService(properties);
            //noinspection BusyWait
            Thread.sleep(1000);
            return configService;
        } catch (Exception e) {
            throw new RuntimeException("create nacos config service failed!", e);
        }
    }

    /**
     * 关闭 nacos config 服务
     */
    public static void shutdownConfigService() {
        // Any error from shutDown is swallowed, and the field is not cleared, so a later call
        // shuts down the same instance again.
        try {
            if (configService != null) {
                configService.shutDown();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Logs in with a form POST over plain http and returns the "accessToken" from the JSON reply.
     * It returns null on a non-200 status, on any exception, or when the key is absent, so callers
     * continue without a token.
     */
    private static String getAccessToken(String serverAddr, String nacosUsername, String nacosPassword, String port) {
        HttpURLConnection connection = null;
        try {
            // Goes through normalizeServerAddr like the client, so a port in serverAddr is kept and a
            // blank port defaults to 8848.
            URL url = new URL(String.format("http://%s/nacos/v1/auth/users/login", normalizeServerAddr(serverAddr, port))); // 认证接口路径
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // String.valueOf turns a null username or password into the text "null" before
            // encoding.
            String postData = "username=" + URLEncoder.encode(String.valueOf(nacosUsername), "UTF-8")
                    + "&password=" + URLEncoder.encode(String.valueOf(nacosPassword), "UTF-8");
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.writeBytes(postData);
            out.flush();
            out.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                // The reply is read with the platform default charset, and its lines are joined
                // without separators.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder content = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                in.close();

                JSONObject result = JSONObject.parseObject(content.toString());
                System.out.println("获取nacos token成功");
                return result.getString("accessToken");
            } else {
                System.out.println("获取nacos token为空");
                return null;
            }
        } catch (Exception e) {
            System.out.println("获取nacos token失败");
            return null;
        } finally {
            // The connection is released on every path; an error while disconnecting is ignored.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {

                }
            }
        }


    }

    public static synchronized void publishNacosConfigV2(String nacosServer, String namespace, String nacosUsername, String nacosPassword, String group, String dataId, String config, String nacosPort) {
            try {
                // The suffix is the last dot-separated segment: "a.b.json" gives "json", while
                // "app" alone defaults to "yaml".
                List<String> list = StrUtil.split(dataId, POINT_SEPARATOR);
                String fileFormatSuffix = list.size() > 1 ? list.get(list.size() - 1) : ConfigType.YAML.getType();
                // For example, "app.JSON" is lower-cased to "json", while "app.ini" finds no entry
                // and sends a null type.
                String configType = fileFormatMap.get(fileFormatSuffix.toLowerCase());
                // writeNacosConfigV2 closes its client in its own finally block; the finally here
                // then calls shutdownConfigService again on the same field.
                writeNacosConfigV2(nacosServer, namespace, nacosUsername, nacosPassword, dataId, group, config, configType, nacosPort);
            } catch (Exception e) {
                System.out.println("发布 nacos config出现异常！");
                System.out.println("连接信息:nacosServer:" + nacosServer + " namespace:" + namespace + " nacosUsername:" + nacosUsername + " nacosPort:" + nacosPort);
                System.out.println(e.getMessage());
                throw new RuntimeException(e);
            } finally {
                shutdownConfigService();
            }
    }

    public static synchronized void publishNacosConfig(String nacosServer, String namespace, String nacosUsername, String nacosPassword, String group, String dataId, String config, String nacosPort) {
        try {
            ConfigService configService = initConfigService(nacosServer, namespace, nacosUsername, nacosPassword, nacosPort);
            // publishConfig returning false is turned into an exception, so the catch logs it and
            // rethrows it wrapped.
            boolean result = configService.publishConfig(dataId, group, config);
            if (!result) {
                throw new RuntimeException("publish nacos config returned false");
            }
        } catch (Exception e) {
            System.out.println("备份 nacos config出现异常！" + "namespace:" + namespace + ",group:" + group + ",dataId:" + dataId + ",nacosServer:" + nacosServer + ",nacosPort:" + nacosPort + ",error:" + e.getClass().getName() + ":" + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            shutdownConfigService();
        }
    }

    public static synchronized void deleteNacosConfig(String nacosServer, String namespace, String nacosUsername, String nacosPassword, String group, String dataId, String nacosPort) {
        try {
            ConfigService configService = initConfigService(nacosServer, namespace, nacosUsername, nacosPassword, nacosPort);
            // A false result from removeConfig is treated as a failure in the same way as in
            // publishNacosConfig.
            boolean result = configService.removeConfig(dataId, group);
            if (!result) {
                throw new RuntimeException("delete nacos config returned false");
            }
        } catch (Exception e) {
            System.out.println("删除 nacos config出现异常！" + "namespace:" + namespace + ",group:" + group + ",dataId:" + dataId + ",nacosServer:" + nacosServer + ",nacosPort:" + nacosPort + ",error:" + e.getClass().getName() + ":" + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            shutdownConfigService();
        }
    }

    public static synchronized void deleteNacosConfigV2(String serverAddr, String namespace, String nacosUsername, String nacosPassword, String group, String dataId, String nacosPort) {
        try {
            // Here the client is created before the token is fetched; the namespace is sent only
            // as the "tenant" parameter.
            NacosConfigService configService = (NacosConfigService)initConfigService(serverAddr, "", nacosUsername, nacosPassword, nacosPort);
            String accessToken = getAccessToken(serverAddr, nacosUsername, nacosPassword, nacosPort);
            Map<String,String> headers = Maps.newHashMap();
            if (StrUtil.isNotBlank(accessToken)) {
                headers.put("accesstoken", accessToken);
                headers.put("accessToken", accessToken);
            }
            Field agent = configService.getClass().getDeclaredField("agent");
            agent.setAccessible(true);
            HttpAgent httpAgent = (HttpAgent)agent.get(configService);
            final String url = "/v1/cs/configs";
            Map<String, String> params = new HashMap();
            params.put("dataId", dataId);
            params.put("group", group);
            params.put("tenant", namespace);
            params.put("accesstoken", accessToken);
            params.put("accessToken", accessToken);
            HttpRestResult<String> result = httpAgent.httpDelete(url, headers, params, "UTF-8", TIMEOUT);
            // The outcome is logged before it is checked, so failed deletes are printed as well as
            // thrown.
            System.out.println("删除 nacos config,dataId:" + dataId + ",group:" + group + ",result:" + (result != null && result.ok()) + ",response:" + result);
            if (result == null || !result.ok()) {
                throw new RuntimeException("delete nacos config by http failed");
            }
        } catch (Exception e) {
            System.out.println("HTTP删除 nacos config出现异常！" + "namespace:" + namespace + ",group:" + group + ",dataId:" + dataId + ",nacosServer:" + serverAddr + ",nacosPort:" + nacosPort + ",error:" + e.getClass().getName() + ":" + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            shutdownConfigService();
        }
    }

    public static synchronized void writeNacosConfigV2(String serverAddr, String namespace, String nacosUsername, String nacosPassword, String dataId,String group,String config, String configType, String nacosPort) {
        try {
            // Creates the client with an empty namespace and sends the real one as "tenant", as
            // deleteNacosConfigV2 does.
            NacosConfigService configService = (NacosConfigService)initConfigService(serverAddr, "", nacosUsername, nacosPassword, nacosPort);
            String accessToken = getAccessToken(serverAddr, nacosUsername, nacosPassword, nacosPort);
            Map<String,String> headers = Maps.newHashMap();
            if (StrUtil.isNotBlank(accessToken)) {
                headers.put("accesstoken", accessToken);
                headers.put("accessToken", accessToken);
            }
            Field agent = configService.getClass().getDeclaredField("agent");
            agent.setAccessible(true);
            HttpAgent httpAgent = (HttpAgent)agent.get(configService);
            final String url = "/v1/cs/configs";
            Map<String, String> params = new HashMap();
            params.put("dataId", dataId);
            params.put("group", group);
            params.put("content", config);
            // configType may be null when it comes from publishNacosConfigV2 with an unmapped
            // suffix.
            params.put("type", configType);
            params.put("tenant", namespace);
            params.put("accesstoken", accessToken);
            params.put("accessToken", accessToken);
            // The POST to the configs endpoint creates or overwrites the dataId in the given group
            // and tenant; a null or non-OK result is thrown below after logging.
            HttpRestResult<String> result = httpAgent.httpPost(url, headers, params, "UTF-8", TIMEOUT);
            System.out.println("写 nacos config,dataId:" + dataId + ",group:" + group + ",result:" + (result != null && result.ok()) + ",response:" + result);
            if (result == null || !result.ok()) {
                throw new RuntimeException("write nacos config by http failed");
            }
        } catch (Exception e) {
            System.out.println("写 nacos config出现异常！" + "namespace:" + namespace + ",group:" + group + ",dataId:" + dataId + ",nacosServer:" + serverAddr + ",nacosPort:" + nacosPort + ",error:" + e.getClass().getName() + ":" + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            shutdownConfigService();
        }
    }

}
