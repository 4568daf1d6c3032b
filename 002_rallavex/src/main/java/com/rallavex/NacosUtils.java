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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class NacosUtils {

    private static ConfigService configService;

    private static Map<String, String> fileFormatMap = new HashMap<>();

    public static final String NACOS_SERVER_KEY = "serverAddr";

    public static final String NAME_SPACE_KEY = "namespace";

    public static final String POINT_SEPARATOR = ".";

    public static final String AGENT = "agent";

    public static final String PAGE_NO = "pageNo";

    public static final String PAGE_NO_VALUE = "1";

    public static final String PAGE_SIZE = "pageSize";

    public static final String PAGE_SIZE_VALUE = "10000";

    public static final String TENANT = "tenant";

    public static final String SEARCH = "search";

    public static final String SEARCH_TYPE = "accurate";

    public static final Long TIMEOUT = 3000L;

    public static final String PAGE_ITEM = "pageItems";

    public static final String CONTENT = "content";

    public static final String GROUP = "group";

    public static final String CONFIG_HISTORY = "/v1/cs/history";

    /**
     * This map is never read or written within this class.
     */
    private static Map<String, ConfigService> configServiceMap = Maps.newHashMap();

    static {
        fileFormatMap.put("yml", ConfigType.YAML.getType());
        fileFormatMap.put("yaml", ConfigType.YAML.getType());
        fileFormatMap.put("xml", ConfigType.XML.getType());
        fileFormatMap.put("json", ConfigType.JSON.getType());
        fileFormatMap.put("txt", ConfigType.TEXT.getType());
        fileFormatMap.put("html", ConfigType.HTML.getType());
        fileFormatMap.put("properties", ConfigType.PROPERTIES.getType());
        // conf文件按properties类型发布
        fileFormatMap.put("conf", ConfigType.PROPERTIES.getType());
    }

    /**
     * 根据nacos server ip及namespace 查询nacos配置
     */
    public static Map<String, String> queryNacosConfig(String nacosServer, String namespace, String group,
                                                       String nacosUsername, String nacosPassword, String nacosPort) {
        try {
            Map<String, String> headers = Maps.newHashMap();
            final String accessToken = getAccessToken(nacosServer, nacosUsername, nacosPassword, nacosPort);
            // A null or blank token is simply omitted from the headers and the request is still
            // sent, so token failures show up only as a failed HTTP result.
            if (StrUtil.isNotBlank(accessToken)) {
                // AccessToken
                headers.put("accesstoken", accessToken);
            }
            NacosConfigService configService = (NacosConfigService) NacosUtils.initConfigService(nacosServer, namespace,
                nacosUsername, nacosPassword);
            // The HttpAgent is read reflectively from the private "agent" field of
            // NacosConfigService, so this depends on the client keeping that field name and type.
            Field agent = configService.getClass().getDeclaredField(AGENT);
            agent.setAccessible(true);
            HttpAgent httpAgent = (HttpAgent) agent.get(configService);

            String url = "/v1/cs/configs";
            Map<String, String> params = new HashMap<String, String>();
            params.put(NacosUtils.GROUP, group);
            // Only the first page is requested, so at most 10000 entries are returned; anything
            // beyond that is silently left out.
            params.put(NacosUtils.PAGE_NO, NacosUtils.PAGE_NO_VALUE);
            // An empty dataId with the accurate search mode lists every config of the group in the
            // namespace.
            params.put("dataId", "");
            params.put(NacosUtils.PAGE_SIZE, NacosUtils.PAGE_SIZE_VALUE);
            params.put(NacosUtils.TENANT, namespace);
            params.put(NacosUtils.SEARCH, NacosUtils.SEARCH_TYPE);
            HttpRestResult<String> result = httpAgent.httpGet(url, headers, params, "UTF-8", NacosUtils.TIMEOUT);
            if (result == null || !result.ok()) {
                throw new RuntimeException("query nacos config failed!");
            }
            JSONObject data = JSONObject.parseObject(result.getData());
            JSONArray pageItems = data.getJSONArray(NacosUtils.PAGE_ITEM);
            // An empty or missing page returns null rather than an empty map, so callers must
            // null-check.
            if (CollectionUtil.isEmpty(pageItems)) {
                return null;
            }
            // Collectors.toMap with no merge function throws IllegalStateException on a duplicate
            // dataId, and also fails if any content is null; either surfaces through the catch
            // below as a RuntimeException.
            return pageItems.stream().collect(Collectors.toMap(object -> {
                JSONObject item = (JSONObject) object;
                return item.getString("dataId");
            }, object -> {
                JSONObject item = (JSONObject) object;
                return item.getString(CONTENT);
            }));
        } catch (Exception e) {
            String stringBuilder = "query nacos config failed!" + "ip:" + nacosServer
                + ",port:" + nacosPort + ",namespace:" + namespace
                + ",group:" + group;
            System.out.println(stringBuilder);
            throw new RuntimeException(e);
        } finally {
            // The finally block shuts down whatever service the static field holds at this moment,
            // even when initConfigService failed and left an older instance there.
            shutdownConfigService();
        }
    }

    /**
     * 创建nacos命名空间
     */
    public static void createNamespace(String serverAddr, String namespace,
                                       String nacosUsername, String nacosPassword, String nacosPort) {
        try {
            Map<String, String> headers = Maps.newHashMap();
            final String accessToken = getAccessToken(serverAddr, nacosUsername, nacosPassword, nacosPort);
            if (StrUtil.isNotBlank(accessToken)) {
                // accessToken
                headers.put("accesstoken", accessToken);
            }
            // The client is built with an empty namespace; the target namespace travels only as
            // the request parameter.
            NacosConfigService configService = (NacosConfigService) NacosUtils.initConfigService(serverAddr, "",
                nacosUsername, nacosPassword);
            Field agent = configService.getClass().getDeclaredField(AGENT);
            agent.setAccessible(true);
            HttpAgent httpAgent = (HttpAgent) agent.get(configService);

            String url = "/v1/console/namespaces";
            Map<String, String> params = new HashMap<String, String>();
            params.put("customNamespaceId", namespace);
            params.put("namespaceName", namespace);
            params.put("namespaceDesc", namespace);

            // 创建命名空间
            httpAgent.httpPost(url, headers, params, "UTF-8", NacosUtils.TIMEOUT);
        } catch (Exception e) {
            throw new RuntimeException("创建nacos命名空间失败，请检查nacos连接信息！", e);
        } finally {
            shutdownConfigService();
        }
    }

    /**
     * 创建nacos config服务
     */
    public static ConfigService initConfigService(String nacosServer, String namespace, String nacosUsername,
                                                  String nacosPassword) {
        Properties properties = new Properties();
        properties.put(NACOS_SERVER_KEY, nacosServer);
        properties.put(NAME_SPACE_KEY, namespace);
        properties.put("username", nacosUsername);
        properties.put("password", nacosPassword);

        // The created service is stored in the shared static field, so only the most recent one is
        // reachable by shutdownConfigService; concurrent callers overwrite each other's instance.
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
     * 关闭释放nacos config服务
     */
    public static void shutdownConfigService() {
        try {
            if (configService != null) {
                configService.shutDown();
            }
        } catch (Exception e) {
            //skip
        }
    }

    // 登录nacos获取accessToken
    private static String getAccessToken(String serverAddr, String nacosUsername, String nacosPassword, String port) {
        HttpURLConnection connection = null;
        try {
            // The URL is fixed to plain http with the "/nacos" context path, and serverAddr is
            // expected without a port because the port is appended separately.
            URL url = new URL(String.format("http://%s:%s/nacos/v1/auth/users/login", serverAddr, port));
            connection = (HttpURLConnection) url.openConnection();
            // 设置请求方式
            connection.setRequestMethod("POST");
            // 允许写入请求体和读取响应
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // 设置请求头
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Username and password are concatenated without URL encoding, so characters such as
            // '&', '=' or '+' in them change the form fields sent.
            String postData = "username=" + nacosUsername + "&password=" + nacosPassword;
            // 获取URLConnection对象对应的输出流
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // 发送请求参数
            out.writeBytes(postData);
            // flush输出流的缓冲
            out.flush();
            out.close();
            // 获取响应状态码
            int responseCode = connection.getResponseCode();
            // Only status 200 is parsed; any other status, and any exception, yields null instead
            // of an error.
            if (responseCode == 200) {
                // 获取响应输入流对象
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // 读取响应
                String inputLine;
                StringBuilder content = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                // 关闭输入流
                in.close();
                JSONObject result = JSONObject.parseObject(content.toString());
                System.out.println("获取nacos token成功");
                // Returns null if the response JSON has no "accessToken" field.
                return result.getString("accessToken");
            } else {
                System.out.println("获取nacos token为空");
                return null;
            }
        } catch (Exception e) {
            System.out.println("获取nacos token失败");
            return null;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    // do nothing.
                }
            }
        }
    }

    /**
     * publish nacos dataID=dataId
     */
    public static void publishNacosConfigV2(String nacosServer, String namespace, String nacosUsername,
                                            String nacosPassword, String group, String dataId, String config, String nacosPort) {
        try {
            List<String> list = StrUtil.split(dataId, POINT_SEPARATOR);
            // Without a dot the suffix falls back to the YAML type string, which must itself be a
            // key of fileFormatMap for the lookup to succeed.
            String fileFormatSuffix = list.size() > 1 ? list.get(1) : ConfigType.YAML.getType();
            // The suffix is taken from the second dot-separated segment, so "app.yml" gives "yml"
            // but "app.prod.yml" gives "prod", which has no entry and yields a null type.
            final String configType = fileFormatMap.get(fileFormatSuffix.toLowerCase());
            writeNacosConfigV2(nacosServer, namespace, nacosUsername, nacosPassword,
                dataId, group, config, configType, nacosPort);
        } catch (Exception e) {
            System.out.println("发布 nacos config出现异常！");
            // The password is masked in this log line.
            System.out.println("连接信息:"
                + "nacosServer:" + nacosServer
                + " namespace:" + namespace
                + " nacosUsername:" + nacosUsername
                + " nacosPassword:" + "******"
                + " nacosPort:" + nacosPort);
            System.out.println(e.getMessage());
            throw new RuntimeException(e);
        } finally {
            shutdownConfigService();
        }
    }

    /**
     * Publishes one config entry and shuts down the shared service afterwards. configType may be
     * null when the suffix is unknown; it is sent as given.
     */
    public static void writeNacosConfigV2(String serverAddr, String namespace,
                                          String nacosUsername, String nacosPassword, String dataId, String group, String config, String configType,
                                          String nacosPort) {
        try {
            // The service is created before the token is fetched, so the one-second wait happens
            // even when login fails.
            NacosConfigService configService = (NacosConfigService) NacosUtils.initConfigService(serverAddr, "",
                nacosUsername, nacosPassword);
            final String accessToken = getAccessToken(serverAddr, nacosUsername, nacosPassword, nacosPort);
            final Map<String, String> headers = Maps.newHashMap();
            if (StrUtil.isNotBlank(accessToken)) {
                // accessToken
                headers.put("accesstoken", accessToken);
            }
            Field agent = configService.getClass().getDeclaredField(AGENT);
            agent.setAccessible(true);
            HttpAgent httpAgent = (HttpAgent) agent.get(configService);

            String url = "/v1/cs/configs";
            Map<String, String> params = new HashMap<String, String>();
            params.put("dataId", dataId);
            params.put(NacosUtils.GROUP, group);
            params.put(NacosUtils.CONTENT, config);
            params.put("type", configType);
            params.put(NacosUtils.TENANT, namespace);

            // The publish result is ignored, so a rejected write returns normally; only transport
            // or reflection errors reach the catch block.
            httpAgent.httpPost(url, headers, params, "UTF-8", NacosUtils.TIMEOUT);
        } catch (Exception e) {
            System.out.println("写 nacos config出现异常！");
            throw new RuntimeException(e);
        } finally {
            shutdownConfigService();
        }
    }

}
