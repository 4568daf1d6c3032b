package com.rallavex;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang.math.NumberUtils;

public class Update {

    private static final String CONFIG_TEMPLATE = "%s: %s";
    /**
     * 数据库host
     */
    public static final String DB_HOST = "db.host";

    /**
     * 数据库port
     */
    public static final String DB_PORT = "db.port";

    /**
     * 数据库user
     */
    public static final String DB_USERNAME = "db.username";

    /**
     * 数据库password
     */
    public static final String DB_PASSWORD = "db.password";

    /**
     * nacos地址
     */
    public static final String NACOS_SERVER = "nacos.server";

    /**
     * nacos port
     */
    public static final String NACOS_PORT = "nacos.port";

    /**
     * nacos命名空间
     */
    public static final String NACOS_NAMESPACE = "nacos.namespace";

    /**
     * nacos username
     */
    public static final String NACOS_USERNAME = "nacos.username";

    /**
     * nacos password
     */
    public static final String NACOS_PASSWORD = "nacos.password";

    public static final String CONFIG_PATH = "config.path";

    public static final String CHANGE_CONFIG_PATH = "change.config.path";
    public static final String INSTALL_CONFIG_PATH = "install.config.path";

    public static final String WRITE_APP = "write.app";

    public static final String WRITE_TYPE = "write.type";

    public static final String SECOND_CONFIRM = "second.confirm";

    public static String nacosServer = "10.5.20.261";

    public static String nacosPort = "8848";

    public static String namespace = "devspace1";

    public static String nacosUsername = "nacos";

    public static String nacosPassword = "nacos";
    public static String host = "10.161.179.157";
    public static String port = "5432";
    public static String username = "dbuser";
    public static String passwprd = "<DB_PASSWORD>";
    public static String path = "./local/";
    public static String changeConfigPath = "./decompress/";
    public static String writeApp = "bigmeta,ame";
    public static String writeType = "config,db";

    public static String installConfigPath = "./install_config/install_config.yaml";

    public static Boolean secondConfirm = true;

    static {
        System.out.println("/*************** nacos信息 ***************/");
        nacosServer = System.getProperty(NACOS_SERVER);
        System.out.println("nacos_server:" + nacosServer);

        nacosPort = System.getProperty(NACOS_PORT);
        System.out.println("nacos_port:" + nacosPort);

        namespace = System.getProperty(NACOS_NAMESPACE);
        System.out.println("nacos_namespace:" + namespace);

        // The nacos username and password keep their defaults when the property is blank. The
        // other fields take the system property as it stands.
        if (StrUtil.isNotBlank(System.getProperty(NACOS_USERNAME))) {
            nacosUsername = System.getProperty(NACOS_USERNAME);
            System.out.println("nacos_username:" + nacosUsername);
        }

        if (StrUtil.isNotBlank(System.getProperty(NACOS_PASSWORD))) {
            nacosPassword = System.getProperty(NACOS_PASSWORD);
            System.out.println("nacos_password:******");
        }

        System.out.println("/*************** db信息 ***************/");
        host = System.getProperty(DB_HOST);

        System.out.println("db_host:" + host);
        port = System.getProperty(DB_PORT);
        System.out.println("db_port:" + port);
        username = System.getProperty(DB_USERNAME);
        System.out.println("db_username:" + username);
        passwprd = System.getProperty(DB_PASSWORD);
        System.out.println("db_password:******");

        System.out.println("db_host:" + host);

        System.out.println("/*************** 配置信息 ***************/");
        path = System.getProperty(CONFIG_PATH);
        System.out.println("配置写入指定位置:" + path);
        changeConfigPath = System.getProperty(CHANGE_CONFIG_PATH);
        System.out.println("变更配置及sql路径:" + changeConfigPath);
        writeApp = System.getProperty(WRITE_APP);
        System.out.println("需要配置写入指定位置的app:" + writeApp);
        writeType = System.getProperty(WRITE_TYPE);
        System.out.println("需要配置写入指定位置的类型:" + writeType);
        installConfigPath = System.getProperty(INSTALL_CONFIG_PATH);
        System.out.println("install_confg路径:" + installConfigPath);
        // An unset or blank second.confirm property means confirmation is on; only an explicit
        // value that is not "true" turns it off.
        secondConfirm = StrUtil.isBlank(System.getProperty(SECOND_CONFIRM)) || Boolean.parseBoolean(System.getProperty(SECOND_CONFIRM));
        System.out.println("二次确认:" + secondConfirm);

    }

    public static void main(String[] args) {

        if (StrUtil.isBlank(nacosPort)) {
            nacosPort = "8848";
        }

        List<String> apps = StrUtil.split(writeApp, ",");
        //1、获取特殊配置
        Map<String, String> specialKeys = Maps.newHashMap();

        String installConfig = saveInstallConfig();
        Map<String, Object> installConfigMap = YamlHelper.loadAs(installConfig, Map.class);
        Map<String, Object> resourceMap = Maps.newHashMap();
        Map<String, Object> resourceListMap = Maps.newHashMap();
        YamlHelper.parseInstallConfig(installConfigMap, resourceMap, resourceListMap, "env_resource.");
        String staticVersion = getStaticVersion();
        // 写入类型包含config时处理配置
        if (StrUtil.isBlank(writeType) || writeType.contains("config")) {
            File specialKeysFile = new File(changeConfigPath.concat("specialKeys.yaml"));
            if (specialKeysFile.exists()) {
                Map<String, String> map = YamlHelper.loadAs(specialKeysFile, Map.class);
                if (CollectionUtil.isNotEmpty(map)) {
                    specialKeys.putAll(map);
                }
            }
            //写入指定位置
            if (!StrUtil.isBlank(writeApp) && new File(path.concat(apps.get(0)).concat("/")).exists()) {
                //更新到指定位置
                changeConfigToLocal(apps, resourceMap, resourceListMap, specialKeys);
            } else {
                if (StrUtil.isNotBlank(path) && CollectionUtil.isNotEmpty(apps)) {
                    //写入指定位置
                    for (String app : apps) {
                        // An app with no folder in the change directory is skipped, so nothing is
                        // created for it.
                        String sourcePath = changeConfigPath.concat(app).concat("/");
                        String targetPath = path.concat(app).concat("/");
                        File source = new File(sourcePath);
                        if (!source.exists()) {
                            continue;
                        }
                        copyConfig(sourcePath, targetPath, resourceMap, resourceListMap, staticVersion);
                    }
                }
            }

        }

        //遍历读取文件
        List<String> fileNames = needReadFile();

        File decompress = new File(changeConfigPath);
        if (decompress.exists() && decompress.isDirectory()) {
            File[] updateFiles = decompress.listFiles();
            for (File updateFile : updateFiles) {
                //忽略特殊配置
                if ("resource.yaml".equals(updateFile.getName()) || "install_config.yaml".equals(updateFile.getName()) || "specialKeys.yaml".equals(updateFile.getName())) {
                    continue;
                }
                //update文件中不在内则忽略
                if (!fileNames.contains(updateFile.getName())) {
                    continue;
                }
                // A .yaml file is treated as config only when writeType is blank or contains
                // "config". Anything else falls into this branch, where it runs only if it is a
                // .sql file and writeType is blank or contains "db".
                if (!updateFile.getName().endsWith(".yaml") || (StrUtil.isNotBlank(writeType) && !writeType.contains("config"))) {
                    if (!updateFile.getName().endsWith(".sql") || (StrUtil.isNotBlank(writeType) && !writeType.contains("db"))) {
                        continue;
                    }
                    System.out.println("正在处理:" + updateFile.getName());

                    //数据库语句变更
                    String fileName = updateFile.getName();
                    // The file name carries both the database name and the engine. For example,
                    // "meta_postgres.sql" splits on "." to give "meta_postgres", which splits on
                    // "_" to give dbName "meta" and type "postgres".
                    List<String> split = StrUtil.split(fileName, ".");
                    // 获取数据库名和 SQL 语句
                    List<String> nameAndType = StrUtil.split(split.get(0), "_");
                    String dbName = nameAndType.get(0);
                    String type = nameAndType.get(1);
                    List<String> sqls = AbstractExcutor.readSqlFile(updateFile.getPath());
                    // 创建连接
                    if (StrUtil.equals(type, "postgres")) {
                        // If the database cannot be reached, it is created before the statements
                        // run, so a first install works against an empty server.
                        if (!PostgreSqlExcutor.dbIsExist(host, port, dbName, username, passwprd)) {
                            System.out.println("连接" + host + ":" + port + "下的数据库:" + dbName + "失败！用户名:" + username + "密码:******");
                            System.out.println("连接失败，开始创建db！");
                            PostgreSqlExcutor.createDatabase(host, port, dbName, username, passwprd);
                            System.out.println(dbName + "创建成功！");
                        }
                        //执行语句

                        PostgreSqlExcutor.excuteSql(host, port, dbName, username, passwprd, sqls, secondConfirm);
                    } else if (StrUtil.equalsIgnoreCase(type, "mysql")) {
                        if (!MysqlExcutor.dbIsExist(host, port, dbName, username, passwprd)) {
                            System.out.println("连接" + host + ":" + port + "下的数据库:" + dbName + "失败！用户名:" + username + "密码:******");
                            System.out.println("连接失败，开始创建db！");
                            MysqlExcutor.createDatabase(host, port, dbName, username, passwprd);
                            System.out.println(dbName + "创建成功！");
                        }
                        //执行语句

                        MysqlExcutor.excuteSql(host, port, dbName, username, passwprd, sqls, secondConfirm);
                    }

                    continue;
                }

                System.out.println("正在处理:" + updateFile.getName());
                boolean updated = false;
                String fileName = updateFile.getName();

                System.out.println("读取到的配置文件名:" + fileName);

                List<String> split = StrUtil.split(fileName, ".");
                //写入指定位置不变更线上
                if (apps.contains(split.get(0))) {
                    continue;
                }
                //判空
                if (StrUtil.isBlank(nacosServer) || StrUtil.isBlank(namespace)) {
                    System.out.println("nacosServer或namespace为空，请检查配置");
                    // This returns from main, so any remaining update files and the front-end
                    // version update are skipped as well.
                    return;
                }
                createNamespaceIfNotExist(nacosServer, namespace, nacosUsername, nacosPassword);
                Map<String, String> config = NacosUtils.queryNacosConfig(nacosServer, namespace, split.get(0), nacosUsername, nacosPassword, nacosPort);

                Map<String, Object> map = NewYamlHelper.readYamlWithQuotes(
                        new File(changeConfigPath + fileName));

                if (!CollectionUtil.isEmpty(config)) {
                    for (String nacosDataId : config.keySet()) {
                        if (!StrUtil.endWith(nacosDataId, "yaml") && !StrUtil.endWith(nacosDataId, "yml")) {
                            continue;
                        }
                        //获取原配置
                        String currentConfig = config.get(nacosDataId).toString();
                        String formatConfig = YamlCommentUtils.formatConfig(currentConfig);
                        YamlCommentUtils.buildStringComment(formatConfig, split.get(0), nacosDataId);
                        Map<String, String> commentKeysMap = Maps.newHashMap();
                        Map<String, Object> currentConfigMap = NewYamlHelper.parseYamlWithQuotes(currentConfig);
                        Map<String, Object> configKeysMap = NewYamlHelper.flattenMap(currentConfigMap, null, true, specialKeys);

                        Object add = map.get("add");
                        if (null != add) {
                            // The flag is passed through add, update and delete and is never reset
                            // between dataIds. Once it is set, every later yaml dataId of this app
                            // is republished too.
                            updated = newKeys(nacosDataId, (List) add, configKeysMap, resourceMap, resourceListMap, updated);
                        }

                        Object update = map.get("update");
                        if (null != update) {
                            updated = updateKeys(nacosDataId, (List) update, resourceMap, resourceListMap, commentKeysMap, specialKeys, configKeysMap, updated);
                        }

                        Object delete = map.get("delete");
                        if (null != delete) {
                            List<Map<String, Object>> deleteList = (List) delete;
                            for (Map<String, Object> configMap : deleteList) {
                                String dataId = configMap.get("dataId").toString();
                                // Each delete entry names its dataId and is applied only to the
                                // matching Nacos dataId.
                                if (!StrUtil.equals(dataId, nacosDataId)) {
                                    continue;
                                }
                                String key = configMap.get("key").toString();
                                configKeysMap.remove(key);
                                System.out.println("删除配置key:" + key);
                                updated = true;
                            }
                        }
                        if (updated) {
                            // This builds aliases for keys that contain a special key. For
                            // example, with special key "b" mapped to "c", the entry "a.b.x" is
                            // also exposed as "a.c.x", so placeholders written with either form
                            // resolve.
                            Map<String, Object> specialVariables = Maps.newHashMap();
                            for (String key : configKeysMap.keySet()) {
                                for (String sk : specialKeys.keySet()) {
                                    if (key.contains(sk)) {
                                        specialVariables.put(key.replace(sk, specialKeys.get(sk)), configKeysMap.get(key));
                                    }
                                }
                            }

                            //更新key
                            Map<String, Object> nacosConfigMap = YamlHelper.genBaseConfigMapWithoutList(configKeysMap, specialKeys);
                            String updateConfig = YamlCommentUtils.addComment(commentKeysMap, YamlHelper.dump(nacosConfigMap), split.get(0), nacosDataId);
                            // Placeholders are resolved from the flattened config first and then
                            // from the special-key aliases. Each pass only sees what the earlier
                            // pass left unresolved.
                            updateConfig = PropertyPlaceholderHelper.replacePlaceholders(updateConfig, configKeysMap);
                            updateConfig = PropertyPlaceholderHelper.replacePlaceholders(updateConfig, specialVariables);
                            NacosUtils.publishNacosConfigV2(nacosServer, namespace, nacosUsername, nacosPassword, split.get(0), nacosDataId, updateConfig, nacosPort);
                        }
                    }
                }

                //替换配置
                Object replace = map.get("replace");
                if (null != replace) {
                    List<Map<String, Object>> replaceList = (List) replace;
                    for (Map<String, Object> configMap : replaceList) {
                        String dataId = configMap.get("dataId").toString();
                        String content = configMap.get("config").toString();

                        // Surrounding double quotes from the yaml value are stripped. For example,
                        // "\"k: v\"" becomes "k: v" before publishing.
                        if (content.startsWith("\"") && content.endsWith("\"")) {
                            content = content.substring(1, content.length() - 1);
                        }

                        // Replace content is published whole under its own dataId. Only resource
                        // placeholders are substituted, with no key-level merge.
                        content = PropertyPlaceholderHelper.replacePlaceholders(content, resourceMap);

                        NacosUtils.publishNacosConfigV2(nacosServer, namespace, nacosUsername, nacosPassword, split.get(0), dataId, content, nacosPort);

                        System.out.println("新增配置,dataId:" + dataId);
                    }
                }
            }
        }

        //4.更新前端版本
        if (StrUtil.isNotBlank(nacosServer) && StrUtil.isNotBlank(namespace)) {
            doUpdateStaticVersion("anymetrics", "common.yaml", staticVersion, specialKeys);
            doUpdateStaticVersion("dwstardis", "common.yaml", staticVersion, specialKeys);
        }

        System.out.println("初始化配置及SQL执行完成！");

    }

    /**
     * The install config is merged in two passes. Keys present in the shipped install_config.yaml
     * but absent locally are added first, and then install_config_update.yaml overrides values. If
     * the update file is missing, the local file is returned unchanged.
     */
    private static String saveInstallConfig() {
        String originConfig = FileUtils.readFile(installConfigPath);
        Map<String, Object> originConfigMap = NewYamlHelper.parseYamlWithQuotes(originConfig);

        String updateConfig;
        try {
            updateConfig = FileUtils.readFile(changeConfigPath.concat("install_config_update.yaml"));
        } catch (Exception e) {
            System.out.println("未找到install_config_update.yaml,已跳过install_config更新");
            return originConfig;
        }
        Map<String, Object> updateConfigMap = NewYamlHelper.parseYamlWithQuotes(updateConfig);

        //单独处理update:比较差异后merge
        String changeConfig = FileUtils.readFile(changeConfigPath.concat("install_config.yaml"));
        Map<String, Object> changeConfigMap = NewYamlHelper.parseYamlWithQuotes(changeConfig);
        Map<String, Object> addKeyMap = NewYamlHelper.compareMapsKeyDiff(changeConfigMap, originConfigMap);

        // The order matters: values in the update file must win over defaults from the newly added
        // keys.
        NewYamlHelper.mergeConfig(originConfigMap, addKeyMap, "");
        NewYamlHelper.mergeConfig(originConfigMap, updateConfigMap, "");

        String finalConfig = NewYamlHelper.dumpYaml(originConfigMap);

        //保存到本地
        writeDataToFile(finalConfig, "install_config.yaml", installConfigPath.substring(0, installConfigPath.lastIndexOf('/') + 1));

        return finalConfig;
    }

    /**
     * This applies add, update and delete entries from "<app>.yaml" directly to the yaml files
     * under path/<app>/ instead of Nacos.
     */
    private static void changeConfigToLocal(List<String> apps, Map<String, Object> resourceMap, Map<String, Object> resourceListMap, Map<String, String> specialKeys) {

        File decompress = new File(changeConfigPath);
        if (!decompress.exists() || !decompress.isDirectory()) {
            return;
        }

        for (String app : apps) {
            File[] updateFiles = decompress.listFiles();
            for (File updateFile : updateFiles) {

                //写入指定位置限制app
                if (!updateFile.getName().endsWith(app + ".yaml")) {
                    continue;
                }

                String fileName = updateFile.getName();
                Map<String, Object> map = NewYamlHelper.readYamlWithQuotes(
                        new File(changeConfigPath + fileName));

                //存置变更map，以便一次写入
                Map<String, Map<String, Object>> fileChangeMap = Maps.newHashMap();

                List add = (List) map.get("add");
                if (null != add) {
                    //获取原配置
                    List<Map<String, Object>> addList = add;
                    for (Map<String, Object> configMap : addList) {
                        Map<String, Object> originMap;
                        String dataId = configMap.get("dataId").toString();
                        String key = configMap.get("key").toString();

                        Object value = configMap.get("value");
                        if (fileChangeMap.get(dataId) != null) {
                            originMap = fileChangeMap.get(dataId);
                        } else {
                            String originConfig = FileUtils.readFile(path.concat(app).concat("/").concat(dataId));
                            originMap = NewYamlHelper.parseYamlWithQuotes(originConfig);
                        }

                        Map<String, Object> configKeysMap = Maps.newHashMap();
                        YamlHelper.putNestedKey(configKeysMap, key, value);
                        YamlHelper.mergeConfig(originMap, configKeysMap, "");
                        fileChangeMap.put(dataId, originMap);
                    }
                }

                List update = (List) map.get("update");
                if (null != update) {
                    //获取原配置
                    List<Map<String, Object>> updateList = update;
                    for (Map<String, Object> configMap : updateList) {
                        Map<String, Object> originMap;
                        String dataId = configMap.get("dataId").toString();
                        String key = configMap.get("key").toString();
                        String value = configMap.get("update").toString();
                        if (fileChangeMap.get(dataId) != null) {
                            originMap = fileChangeMap.get(dataId);
                        } else {
                            String originConfig = FileUtils.readFile(path.concat(app).concat("/").concat(dataId));
                            originMap = NewYamlHelper.parseYamlWithQuotes(originConfig);
                        }

                        // Equal values need no change. A differing value is written only after the
                        // operator answers y, and this prompt ignores second.confirm.
                        boolean flag = YamlHelper.getNestedValue(originMap, key).equals(value);
                        if (!flag) {
                            System.out.println("key:" + key + ",生产值为:" + YamlHelper.getNestedValue(originMap, key) + ",更新值为:" + value);
                            System.out.println("原配置与现场环境配置不一致，请确认是否更新？(y/n)");
                            Scanner scanner = new Scanner(System.in);
                            String in = scanner.next();
                            if (!StrUtil.equalsIgnoreCase(in, "y")) {
                                continue;
                            }
                            Map<String, Object> configKeysMap = Maps.newHashMap();
                            YamlHelper.putNestedKey(configKeysMap, key, value);
                            YamlHelper.mergeConfig(originMap, configKeysMap, "");
                            fileChangeMap.put(dataId, originMap);
                        }
                    }
                }

                List delete = (List) map.get("delete");
                if (null != delete) {
                    //获取原配置
                    List<Map<String, Object>> deleteList = delete;
                    for (Map<String, Object> configMap : deleteList) {
                        Map<String, Object> originMap;
                        String dataId = configMap.get("dataId").toString();
                        String key = configMap.get("key").toString();

                        if (fileChangeMap.get(dataId) != null) {
                            originMap = fileChangeMap.get(dataId);
                        } else {
                            String originConfig = FileUtils.readFile(path.concat(app).concat("/").concat(dataId));
                            originMap = NewYamlHelper.parseYamlWithQuotes(originConfig);
                        }

                        YamlHelper.removeNestedKey(originMap, key);
                        fileChangeMap.put(dataId, originMap);
                    }
                }

                //写入至本地
                for (Map.Entry<String, Map<String, Object>> stringMapEntry : fileChangeMap.entrySet()) {
                    // Nested keys are restored using the special keys before dumping. Resource
                    // placeholders are resolved first, then list resources.
                    Map<String, Object> stringObjectMap = NewYamlHelper.restoreNestedMap(stringMapEntry.getValue(), specialKeys);
                    String replaceConfig = PropertyPlaceholderHelper.replacePlaceholders(NewYamlHelper.dumpYaml(stringObjectMap), resourceMap);
                    String replaceListConfig = PropertyPlaceholderHelper.replacePlaceholders(replaceConfig, resourceListMap);
                    writeDataToFile(replaceListConfig, stringMapEntry.getKey(), path.concat(app).concat("/"));
                }

            }

        }

    }

    /**
     * This applies update entries for one dataId to the flattened config. It returns true if
     * anything changed, or the incoming flag otherwise.
     */
    private static boolean updateKeys(String nacosDataId, List update, Map<String, Object> resourceMap, Map<String, Object> resourceListMap, Map<String, String> commentKeysMap, Map<String, String> specialKeys, Map<String, Object> configKeysMap, boolean updated) {
        //获取变更配置
        List<Map<String, Object>> updateList = update;
        for (Map<String, Object> configMap : updateList) {
            String dataId = configMap.get("dataId").toString();
            if (!StrUtil.equals(dataId, nacosDataId)) {
                continue;
            }

            String key = configMap.get("key").toString();
            List<String> keyArray = StrUtil.split(key, ".");
            Object currentValueObj = configMap.get("current");
            Object updateValueObj = configMap.get("update");
            // List values replace the key directly, with no resource substitution and no
            // confirmation.
            if (updateValueObj instanceof List) {
                configKeysMap.put(key, updateValueObj);
                System.out.println("更新配置key:" + key + ",value(列表类型):" + updateValueObj);
                updated = true;
                continue;
            }
            String currentValue = currentValueObj.toString();
            String updateValue = updateValueObj.toString();
            boolean isResource = YamlHelper.hasResourceKey(configMap.get("current").toString(), resourceMap, resourceListMap) || YamlHelper.hasResourceKey(configMap.get("update").toString(), resourceMap, resourceListMap);
            if (isResource) {
                updateValue = PropertyPlaceholderHelper.replacePlaceholders(updateValue, resourceMap);
                updateValue = PropertyPlaceholderHelper.replacePlaceholders(updateValue, resourceListMap);
            }

            // Records the "old line → new line" pair for the comment helper, using the last key
            // segment, or its special-key alias. For example, key "a.b.port", current 80, update
            // 81 gives "port: 80" → "port: 81".
            commentKeysMap.put(String.format(CONFIG_TEMPLATE, specialKeys.containsKey(keyArray.get(keyArray.size() - 1)) ? specialKeys.get(keyArray.get(keyArray.size() - 1)) : keyArray.get(keyArray.size() - 1), currentValue), String.format(CONFIG_TEMPLATE, specialKeys.containsKey(keyArray.get(keyArray.size() - 1)) ? specialKeys.get(keyArray.get(keyArray.size() - 1)) : keyArray.get(keyArray.size() - 1), updateValue));

            //原配置与更新值不一致需要人工确认
            boolean flag = StrUtil.equals(String.valueOf(configKeysMap.get(key)), updateValue);
            if (!flag && secondConfirm) {
                System.out.println("key:" + key + ",生产值为:" + configKeysMap.get(key) + ",更新值为:" + updateValue);
                System.out.println("原配置与现场环境配置不一致，请确认是否更新？(y/n)");
                Scanner scanner = new Scanner(System.in);
                String in = scanner.next();
                if (!StrUtil.equalsIgnoreCase(in, "y")) {
                    continue;
                }
            }

            // Numeric strings are stored via toInt, and "true" or "false" in any case become
            // booleans, so the dumped yaml keeps unquoted scalars. Everything else stays a string.
            configKeysMap.put(key, NumberUtil.isNumber(updateValue) ? NumberUtils.toInt(updateValue) : StrUtil.equalsIgnoreCase(updateValue, "true") || StrUtil.equalsIgnoreCase(updateValue, "false") ? BooleanUtil.toBoolean(updateValue) : updateValue);

            System.out.println("更新配置key:" + key + ",更新value:" + updateValue);
            updated = true;
        }
        return updated;
    }

    /**
     * This adds keys for one dataId. Keys already present in the live config are never
     * overwritten.
     */
    private static boolean newKeys(String nacosDataId, List add, Map<String, Object> configKeysMap, Map<String, Object> resourceMap, Map<String, Object> resourceListMap, boolean updated) {
        //获取新增配置
        List<Map<String, Object>> addList = add;
        for (Map<String, Object> configMap : addList) {
            String dataId = configMap.get("dataId").toString();
            //过滤不是同一个dataId的新增
            if (!StrUtil.equals(dataId, nacosDataId)) {
                continue;
            }

            String key = configMap.get("key").toString();
            if (configKeysMap.containsKey(key)) {
                continue;
            }
            //资源配置需替换占位符
            boolean isResource = YamlHelper.hasResourceKey(configMap.get("value").toString(), resourceMap, resourceListMap);
            Object valueObj = configMap.get("value");
            if (valueObj instanceof List) {
                configKeysMap.put(key, valueObj);
                System.out.println("新增配置key:" + key + ",value(列表类型):" + valueObj);
                updated = true;
                continue;
            }
            String value = configMap.get("value").toString();
            if (isResource) {
                value = PropertyPlaceholderHelper.replacePlaceholders(value, resourceMap);
                value = PropertyPlaceholderHelper.replacePlaceholders(value, resourceListMap);
            }

            configKeysMap.put(key, NumberUtil.isNumber(value) ? NumberUtils.toInt(value) : StrUtil.equalsIgnoreCase(value, "true") || StrUtil.equalsIgnoreCase(value, "false") ? BooleanUtil.toBoolean(value) : value);
            System.out.println("新增配置key:" + key + ",value:" + value);
            updated = true;
        }
        return updated;
    }

    /**
     * The version is taken from the update file first, then from Nacos common.yaml of anymetrics
     * (or dwstardis if that is empty), and finally from the local bigmeta/application.yml. This
     * method returns null when no Nacos config is found.
     */
    private static String getStaticVersion() {
        String staticVersion = null;
        String updateFilePath = changeConfigPath.concat("update");
        File updateFile = new File(updateFilePath);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(updateFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (StrUtil.isNotBlank(line)) {
                    // The value after "->" is used, and the last matching line wins.
                    if (line.contains("newbig") || line.contains("any-metrics") || line.contains("fe/workstation")) {
                        List<String> split = StrUtil.split(line, "->");
                        staticVersion = split.get(1);
                    }
                }
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //update文件无前端版本，从anymetrics或dwstardis的common.yaml获取
        if (StrUtil.isBlank(staticVersion)) {
            try {
                Map<String, String> specialKeys = Maps.newHashMap();
                Map<String, String> config = NacosUtils.queryNacosConfig(nacosServer, namespace, "anymetrics", nacosUsername, nacosPassword, nacosPort);
                if (CollectionUtil.isEmpty(config)) {
                    config = NacosUtils.queryNacosConfig(nacosServer, namespace, "dwstardis", nacosUsername, nacosPassword, nacosPort);
                }
                if (CollectionUtil.isEmpty(config)) {
                    System.out.println("未获取到线上配置！");
                    return null;
                }
                String currentConfig = config.get("common.yaml");
                Map<String, Object> currentConfigMap = YamlHelper.loadAs(currentConfig, Map.class);
                Map<String, Object> configKeysMap = YamlHelper.parseConfigWithReturnHandleStr(currentConfigMap, specialKeys, "");
                staticVersion = String.valueOf(configKeysMap.get("static_version"));
            } catch (Exception e) {

            }
        }

        //线上无版本时从本地bigmeta/application.yml获取
        if (StrUtil.isBlank(staticVersion)) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(path.concat("bigmeta/application.yml")));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (StrUtil.isNotBlank(line)) {
                        if (line.contains("static_version")) {
                            // For example, "static_version: 1.2" gives "1.2" after the trim.
                            List<String> split = StrUtil.split(line, ":");
                            staticVersion = split.get(1).trim();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
        return staticVersion;

    }

    private static void updateStaticVersion(Map<String, String> specialKeys) {
        String updateFilePath = changeConfigPath.concat("update");
        File updateFile = new File(updateFilePath);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(updateFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (StrUtil.isNotBlank(line)) {
                    if (line.contains("newbig") || line.contains("any-metrics") || line.contains("fe/workstation")) {
                        List<String> split = StrUtil.split(line, "->");
                        String staticVersion = split.get(1);

                        if (StrUtil.isNotBlank(staticVersion)) {
                            if (line.contains("any-metrics")) {
                                doUpdateStaticVersion("anymetrics", "common.yaml", staticVersion, specialKeys);
                            }
                            if (line.contains("fe/workstation")) {
                                doUpdateStaticVersion("dwstardis", "common.yaml", staticVersion, specialKeys);
                            }

                        }

                    }
                }
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites static_version in the app's dataId on Nacos. A blank version or an empty config
     * makes this do nothing.
     */
    private static void doUpdateStaticVersion(String app, String dataId, String staticVersion, Map<String, String> specialKeys) {
        if (StrUtil.isBlank(staticVersion)) {
            return;
        }
        Map<String, String> config = NacosUtils.queryNacosConfig(nacosServer, namespace, app, nacosUsername, nacosPassword, nacosPort);
        if (CollectionUtil.isEmpty(config)) {
            return;
        }
        String currentConfig = config.get(dataId);
        String formatConfig = YamlCommentUtils.formatConfig(currentConfig);
        YamlCommentUtils.buildStringComment(formatConfig, app, dataId);
        Map<String, String> commentKeysMap = Maps.newHashMap();
        Map<String, Object> currentConfigMap = YamlHelper.loadAs(currentConfig, Map.class);
        Map<String, Object> configKeysMap = YamlHelper.parseConfigWithReturnHandleStr(currentConfigMap, specialKeys, "");

        configKeysMap.put("static_version", staticVersion);
        Map<String, Object> nacosConfigMap = YamlHelper.genBaseConfigMapWithoutList(configKeysMap, specialKeys);
        String updateConfig = YamlCommentUtils.addComment(commentKeysMap, YamlHelper.dump(nacosConfigMap), app, dataId);
        updateConfig = PropertyPlaceholderHelper.replacePlaceholders(updateConfig, configKeysMap);
        NacosUtils.publishNacosConfigV2(nacosServer, namespace, nacosUsername, nacosPassword, app, dataId, updateConfig, nacosPort);

        System.out.println("更新前端版本号:" + staticVersion);

    }


    private static void createNamespaceIfNotExist(String nacosServer, String namespace, String nacosUsername, String nacosPassword) {
        NacosUtils.createNamespace(nacosServer, namespace, nacosUsername, nacosPassword, nacosPort);
    }

    /**
     * Copies every plain file line by line. It rewrites any line starting with "static_version:"
     * to the given version and resolves resource placeholders in every line. Subfolders are not
     * copied.
     */
    public static void copyConfig(String sourceFolderPath, String targetFolderPath, Map<String, Object> resourceMap, Map<String, Object> resourceListMap, String version) {
        File targetFolder = new File(targetFolderPath);
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }

        File sourceFolder = new File(sourceFolderPath);
        File[] files = sourceFolder.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    try {
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        String targetFilePath = targetFolderPath + File.separator + file.getName();
                        BufferedWriter writer = new BufferedWriter(new FileWriter(targetFilePath));

                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (StrUtil.startWith(line, "static_version:")) {
                                line = "static_version: " + version;
                            }
                            String modifiedLine = PropertyPlaceholderHelper.replacePlaceholders(line, resourceMap);
                            modifiedLine = PropertyPlaceholderHelper.replacePlaceholders(modifiedLine, resourceListMap);

                            writer.write(modifiedLine);
                            writer.newLine();
                        }

                        reader.close();
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Missing directories are created. An existing file is overwritten.
     */
    public static void writeDataToFile(String data, String fileName, String directoryPath) {
        File targetFolder = new File(directoryPath);
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }

        String targetFilePath = directoryPath + File.separator + fileName;

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(targetFilePath))) {
            writer.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each line of the update file names an app before the first ':'. For example, "bigmeta:..."
     * allows bigmeta.yaml, bigmeta_mysql.sql and bigmeta_postgres.sql. If the file is unreadable,
     * the list is empty and every update file is skipped.
     */
    private static List<String> needReadFile() {
        List<String> fileNames = Lists.newArrayList();

        String updateFilePath = changeConfigPath.concat("update");
        File updateFile = new File(updateFilePath);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(updateFile));
            String line;
            while ((line = reader.readLine()) != null) {
                List<String> split = StrUtil.split(line, ":");
                String appName = split.get(0);
                fileNames.add(appName + ".yaml");
                fileNames.add(appName + "_mysql.sql");
                fileNames.add(appName + "_postgres.sql");
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileNames;
    }
}
