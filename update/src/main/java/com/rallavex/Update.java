/*
 * Applies an unpacked patch to a deployment, using settings that the static block reads once from
 * JVM system properties into public static fields. main merges install_config updates into the
 * install config file and derives placeholder maps from it, then handles each patch file that the
 * patch's update file whitelists. A per-app YAML carries replace, add, update and delete lists
 * keyed by dataId. These lists are applied either to local files or to live Nacos configs, which
 * are flattened to dotted keys, edited and published back, while app_mysql.sql and
 * app_postgres.sql scripts run against the database. A static version is pushed last, and y/n
 * prompts on stdin guard edits when second confirmation is on.
 */
package com.rallavex;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class Update {


    /**
     * Format for one YAML line: leaf key, colon, space, value. updateKeys builds pairs of these,
     * e.g. "port: 8080" mapped to "port: 9090", into the map that YamlCommentUtils.addComment
     * receives.
     */
    private static final String CONFIG_TEMPLATE = "%s: %s";


    /**
     * 注意：删除整条配置时，应显式设置 dataId 为对应文件名，key 固定为 *
     */
    private static final String DELETE_WHOLE_FILE_KEY = "*";

    /**
     * db信息
     */
    public static final String DB_HOST = "db.host";
    /**
     * Names of the -D system properties for the database connection; only the SQL branch of main
     * uses the resulting fields.
     */
    public static final String DB_PORT = "db.port";
    public static final String DB_USERNAME = "db.username";
    public static final String DB_PASSWORD = "db.password";

    /**
     * nacos信息
     */
    public static final String NACOS_SERVER = "nacos.server";
    /**
     * Names of the -D system properties for the Nacos server, its port, namespace and login.
     */
    public static final String NACOS_PORT = "nacos.port";
    public static final String NACOS_NAMESPACE = "nacos.namespace";
    public static final String NACOS_USERNAME = "nacos.username";
    public static final String NACOS_PASSWORD = "nacos.password";

    /**
     * Property names for paths and filters. Paths are joined by plain string concatenation, so
     * config.path and change.config.path must end with a separator, e.g. "./local/" + "bigmeta" +
     * "/" gives ./local/bigmeta/.
     */
    public static final String CONFIG_PATH = "config.path";
    public static final String CHANGE_CONFIG_PATH = "change.config.path";
    public static final String INSTALL_CONFIG_PATH = "install.config.path";
    /**
     * write.app is a comma-separated app list whose configs go to files instead of Nacos.
     * write.type is matched by substring: any value containing "config" enables YAML handling, any
     * value containing "db" enables SQL, and a blank value enables both.
     */
    public static final String WRITE_APP = "write.app";
    public static final String WRITE_TYPE = "write.type";

    /**
     * Controls the interactive y/n prompts; the static block turns the property text into this
     * Boolean.
     */
    public static final String SECOND_CONFIRM = "second.confirm";

    public static String nacosServer = "127.0.0.1";
    public static String nacosPort = "8848";
    public static String namespace = "devspace1";
    public static String nacosUsername = "nacos";
    public static String nacosPassword = "nacos";
    /**
     * The static block overwrites each of these database and path fields with its property value,
     * whether or not the property is set.
     */
    public static String host = "10.161.179.157";
    public static String port = "5432";
    public static String username = "dbuser";
    public static String password = "YOUR_DB_PASSWORD";
    public static String path = "./local/";

    /**
     * Unpacked patch directory. main reads the following from it: update, install_config.yaml,
     * install_config_update.yaml, specialKeys.yaml, one <app>.yaml per app, SQL scripts and, in
     * copy mode, one sub-folder per app.
     */
    public static String changeConfigPath = "./decompress/";

    public static String writeApp = "bigmeta,ame";
    /**
     * 配置，db
     */
    public static String writeType = "config,db";

    /**
     * Its directory part, up to and including the last '/', e.g. ./install_config/, is where
     * saveInstallConfig writes the merged install_config.yaml.
     */
    public static String installConfigPath = "./install_config/install_config.yaml";

    public static Boolean secondConfirm = true;

    static {
        // Runs once at class load, before main. Each Nacos setting overrides its default only when
        // non-blank, and passwords are echoed masked.
        System.out.println("/*************** nacos信息 ***************/");
        if (StrUtil.isNotBlank(System.getProperty(NACOS_SERVER))) {
            nacosServer = System.getProperty(NACOS_SERVER);
        }
        System.out.println("nacos_server:" + nacosServer);
        // A blank port property falls back to 8848, the same value as the field's default.
        nacosPort = StrUtil.isBlank(System.getProperty(NACOS_PORT)) ? "8848" : System.getProperty(NACOS_PORT);
        System.out.println("nacos_port:" + nacosPort);
        if (StrUtil.isNotBlank(System.getProperty(NACOS_NAMESPACE))) {
            namespace = System.getProperty(NACOS_NAMESPACE);
        }
        System.out.println("nacos_namespace:" + namespace);

        // The username is echoed only when its property supplies it.
        if (StrUtil.isNotBlank(System.getProperty(NACOS_USERNAME))) {
            nacosUsername = System.getProperty(NACOS_USERNAME);
            System.out.println("nacos_username:" + nacosUsername);
        }
        if (StrUtil.isNotBlank(System.getProperty(NACOS_PASSWORD))) {
            nacosPassword = System.getProperty(NACOS_PASSWORD);
            System.out.println("nacos_password:******");
        }

        System.out.println("/*************** db信息 ***************/");
        // From here on each value is taken straight from its property, so an unset property leaves
        // the field null.
        host = System.getProperty(DB_HOST);
        System.out.println("db_host:" + host);

        port = System.getProperty(DB_PORT);
        System.out.println("db_port:" + port);

        username = System.getProperty(DB_USERNAME);
        System.out.println("db_username:" + username);

        password = System.getProperty(DB_PASSWORD);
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




        // Blank means on; otherwise Boolean.parseBoolean decides, so "TRUE" turns prompts on and
        // "false", "no" or any other text turns them off.
        secondConfirm = (StrUtil.isBlank(System.getProperty(SECOND_CONFIRM)) || Boolean.parseBoolean(System.getProperty(SECOND_CONFIRM)));
        System.out.println("二次确认:" + secondConfirm);
    }

    /**
     * Order matters. The install config comes first, because its placeholder maps and the static
     * version feed the local and copy branches. specialKeys comes next, since flattening needs it,
     * then the patch files, and the static version push comes last.
     */
    public static void main(String[] args) {
        System.out.println("开始执行更新程序!");
        List<String> apps = StrUtil.split(writeApp, ",");
        Map<String, String> specialKeys = Maps.newHashMap();

        System.out.println("开始获取并且更新install_config文件!");
        // The merged install config, which saveInstallConfig has already written back to disk, is
        // parsed into resourceMap and resourceListMap. These are the placeholder sources for the
        // local, copy and Nacos branches.
        String installConfig = saveInstallConfig();
        Map<String, Object> installConfigMap = YamlHelper.loadAs(installConfig, Map.class);
        Map<String, Object> resourceMap = Maps.newHashMap();
        Map<String, Object> resourceListMap = Maps.newHashMap();
        YamlHelper.parseInstallConfig(installConfigMap, resourceMap, resourceListMap, "env_resource.");

        //staticVersion_现场配置
        String staticVersion = getStaticVersion();

        // Config work runs when writeType is blank or contains "config"; the same test gates each
        // YAML file in the loop below.
        if (StrUtil.isBlank(writeType) || writeType.contains("config")) {
            // When specialKeys.yaml is present and non-empty, it fills the map handed to every
            // flatten and restore call and to the building of extra placeholder values.
            File specialKeysFile = new File(changeConfigPath.concat("specialKeys.yaml"));
            if (specialKeysFile.exists()) {
                Map<String, String> map = YamlHelper.loadAs(specialKeysFile, Map.class);
                if (CollectionUtil.isNotEmpty(map)) {
                    specialKeys.putAll(map);
                }
            }

            // The mode choice rests on the first app only. If path/<firstApp>/ already exists,
            // changeConfigToLocal edits existing files entry by entry; otherwise each app's
            // sub-folder in the patch is copied whole with placeholders resolved. With write.app
            // "bigmeta,ame" and path "./local/", the test is on ./local/bigmeta/.
            if (!StrUtil.isBlank(writeApp) && (new File(path.concat(apps.get(0)).concat("/")).exists())) {
                System.out.println("开始将配置写入本地文件!");
                changeConfigToLocal(apps, resourceMap, resourceListMap, specialKeys);
            } else if (StrUtil.isNotBlank(path) && StrUtil.isNotBlank(writeApp) && CollectionUtil.isNotEmpty(apps)) {
                for (String app : apps) {
                    String sourcePath = changeConfigPath.concat(app).concat("/");
                    String targetPath = path.concat(app).concat("/");
                    File source = new File(sourcePath);
                    // In copy mode, apps with no sub-folder in the patch are skipped.
                    if (!source.exists()) {
                        continue;
                    }
                    copyConfig(sourcePath, targetPath, resourceMap, resourceListMap, staticVersion);
                }
            }
        }

        // Whitelist of patch file names built from the update file. A missing update file yields
        // an empty list, so no file passes the check in the loop below.
        List<String> fileNames = needReadFile();


        File decompress = new File(changeConfigPath);
        if (decompress.exists() && decompress.isDirectory()) {
            File[] updateFiles = decompress.listFiles();
            for (File updateFile : updateFiles) {
                // These three files are inputs read elsewhere, not per-app patches.
                if ("resource.yaml".equals(updateFile.getName()) || "install_config.yaml".equals(updateFile.getName()) || "specialKeys.yaml".equals(updateFile.getName())) {
                    continue;
                }

                if (!fileNames.contains(updateFile.getName())) {
                    continue;
                }


                if (updateFile.getName().endsWith(".yaml") && (StrUtil.isBlank(writeType) || writeType.contains("config"))) {
                    System.out.println("正在处理配置,文件名:" + updateFile.getName());


                    String fileName = updateFile.getName();
                    System.out.println("读取到的配置文件名:" + fileName);
                    // The file name up to its first dot is the Nacos group, e.g. anymetrics.yaml
                    // gives group anymetrics.
                    List<String> split = StrUtil.split(fileName, ".");
                    // Apps listed in write.app were handled by the local or copy branch and are
                    // not sent to Nacos.
                    if (apps.contains(split.get(0))) {
                        continue;
                    }

                    // The return ends main, so the remaining patch files, SQL scripts included,
                    // and the static version push are not processed.
                    if (StrUtil.isBlank(nacosServer) || StrUtil.isBlank(namespace)) {
                        System.out.println("nacosServer或namespace为空，请检查配置");
                        return;
                    }

                    // The namespace is ensured before the group's configs are queried; the query
                    // result maps each dataId to its content.
                    createNamespaceIfNotExist(nacosServer, namespace, nacosUsername, nacosPassword);
                    Map<String, String> config = NacosUtils.queryNacosConfig(nacosServer, namespace, split.get(0), nacosUsername, nacosPassword, nacosPort);

                    // The patch is read once per file, and whole-file deletes are collected up
                    // front so the edit loop can skip them.
                    Map<String, Object> map = NewYamlHelper.readYamlWithQuotes(new File(changeConfigPath + fileName));
                    List<Map<String, Object>> deleteList = getDeleteList(map);
                    Set<String> deleteFileDataIds = getDeleteFileDataIds(deleteList);

                    // Replace entries are published whole, after one pair of surrounding double
                    // quotes is stripped and placeholders are resolved from resourceMap; they do
                    // not need the group to have configs already.
                    Object replace = map.get("replace");
                    if (null != replace) {
                        List<Map<String, Object>> replaceList = (List) replace;
                        for (Map<String, Object> configMap : replaceList) {
                            // Each replace entry needs both dataId and config; a missing one
                            // throws here.
                            String dataId = configMap.get("dataId").toString();
                            String content = configMap.get("config").toString();

                            // 检查字符串是否被引号包裹
                            if (content.startsWith("\"") && content.endsWith("\"")) {
                                // 移除首尾引号并替换后续内容
                                content = content.substring(1, content.length() - 1);
                            }
                            content = PropertyPlaceholderHelper.replacePlaceholders(content, resourceMap);
                            NacosUtils.publishNacosConfigV2(nacosServer, namespace, nacosUsername, nacosPassword, split.get(0), dataId, content, nacosPort);
                            System.out.println("新增配置,dataId:" + dataId);
                        }
                    }

                    // A group with no configs gets only the replace entries. Add, update and
                    // delete need an existing config, and the backup call returns at once on an
                    // empty map.
                    if (CollectionUtil.isEmpty(config)) {
                        backupAndDeleteNacosFiles(split.get(0), deleteFileDataIds, config);
                        continue;
                    }

                    // Each existing dataId is edited in flattened form and published only when
                    // some add, update or delete changed it.
                    for (String dataId : config.keySet()) {
                        boolean updated = false;
                        if (deleteFileDataIds.contains(dataId)) {
                            continue;
                        }
                        // Only dataIds ending in yaml or yml are edited; e.g. app.properties is
                        // left as is.
                        if (!StrUtil.endWith(dataId, "yaml") && !StrUtil.endWith(dataId, "yml")) {
                            // 只更新 yaml 文件
                            continue;
                        }

                        String currentConfig = config.get(dataId).toString();
                        //处理注释(原配置加注释)
                        String formatConfig = YamlCommentUtils.formatConfig(currentConfig);
                        // Comment handling brackets the edit. buildStringComment gets this group
                        // and dataId with the live text, and addComment later gets the same pair
                        // when the new text is produced.
                        YamlCommentUtils.buildStringComment(formatConfig, split.get(0), dataId);
                        // updateKeys fills this map with old-line to new-line pairs for
                        // addComment.
                        Map<String, String> commentKeysMap = Maps.newHashMap();

                        //将原配置转换为map,key为层级
                        Map<String, Object> currentConfigMap = NewYamlHelper.parseYamlWithQuotes(currentConfig);
                        // Flattening yields the dotted-path keys that patch entries use, e.g.
                        // server.port mapped to 8080, so add, update and delete all work on one
                        // flat map.
                        Map<String, Object> configKeysMap = NewYamlHelper.flattenMap(currentConfigMap, null, true, specialKeys);

                        //变更新增资源配置
                        Object add = map.get("add");
                        if (null != add) {
                            // The updated flag is threaded through both helpers, so either one can
                            // set it but neither clears it.
                            updated = newKeys(dataId, (List) add, configKeysMap, resourceMap, resourceListMap, updated);
                        }

                        //变更更新资源配置
                        Object update = map.get("update");
                        if (null != update) {
                            updated = updateKeys(dataId, (List) update, resourceMap, resourceListMap, commentKeysMap, specialKeys, configKeysMap, updated);
                        }

                        //删除资源配置
                        if (CollectionUtil.isNotEmpty(deleteList)) {
                            for (Map<String, Object> configMap : deleteList) {
                                // Whole-file entries are handled after the loop by
                                // backupAndDeleteNacosFiles.
                                if (isDeleteWholeFile(configMap)) {
                                    // 删除整个文件的场景由 deleteFileDataIds 单独处理
                                    continue;
                                }
                                String deleteDataId = normalizeYamlValue(configMap.get("dataId"));
                                if (!StrUtil.equals(deleteDataId, dataId)) {
                                    continue;
                                }
                                String key = normalizeYamlValue(configMap.get("key"));
                                // Any answer other than y or Y keeps the key.
                                if (secondConfirm) {
                                    System.out.println("dataId:" + dataId + ",key:" + key + ",生产值为:" + configKeysMap.get(key));
                                    System.out.println("即将删除该配置 key:" + key + "，请确认是否删除？(y/n)");
                                    Scanner scanner = new Scanner(System.in);
                                    String in = scanner.next();
                                    if (!StrUtil.equalsIgnoreCase(in, "y")) {
                                        continue;
                                    }
                                }
                                // Removal is by exact flat key, so deleting server drops only a
                                // key named exactly server, not server.port.
                                configKeysMap.remove(key);
                                System.out.println("删除配置key:" + key);
                                updated = true;

                            }

                        }


                        //有更新之后，添加注释，转化为正常的yaml格式
                        if (updated) {
                            // Extra placeholder values: when a flat key contains a specialKeys
                            // key, its value is also registered under the key with that part
                            // replaced by the mapped text. For example, with x mapped to y,
                            // a.x.port is also stored as a.y.port.
                            Map<String, Object> specialVariables = Maps.newHashMap();
                            for (String key : configKeysMap.keySet()) {
                                for (String sk : specialKeys.keySet()) {
                                    if (key.contains(sk)) {
                                        specialVariables.put(key.replace(sk, specialKeys.get(sk)), configKeysMap.get(key));
                                    }
                                }
                            }
                            // The flat map is restored to nesting, dumped and re-commented.
                            // Placeholders are then resolved first from the config's own values
                            // and then from the renamed keys, before the result is published.
                            Map<String, Object> nacosConfigMap = NewYamlHelper.restoreFlattenedMap(configKeysMap, specialKeys);
                            String updateConfig = YamlCommentUtils.addComment(commentKeysMap, NewYamlHelper.dumpYaml(nacosConfigMap), split.get(0), dataId);
                            updateConfig = PropertyPlaceholderHelper.replacePlaceholders(updateConfig, configKeysMap);
                            updateConfig = PropertyPlaceholderHelper.replacePlaceholders(updateConfig, specialVariables);
                            NacosUtils.publishNacosConfigV2(nacosServer, namespace, nacosUsername, nacosPassword, split.get(0), dataId, updateConfig, nacosPort);
                        }
                    }

                    // Whole-file deletes run after the edits, against the config snapshot queried
                    // at the start.
                    backupAndDeleteNacosFiles(split.get(0), deleteFileDataIds, config);


                } else if (updateFile.getName().endsWith(".sql") && (StrUtil.isBlank(writeType) || writeType.contains("db"))) {
                    System.out.println("正在处理sql,文件名:" + updateFile.getName());

                    String fileName = updateFile.getName();

                    // Names follow db_type.sql and are split at every underscore:
                    // metadb_postgres.sql gives database metadb and type postgres, so the database
                    // part must not contain an underscore.
                    List<String> split = StrUtil.split(fileName, ".");
                    List<String> nameAndType = StrUtil.split(split.get(0), "_");
                    String dbName = nameAndType.get(0);
                    String type = nameAndType.get(1);
                    List<String> sqls = AbstractExcutor.readSqlFile(updateFile.getPath());
                    // postgres must match exactly, while mysql is matched ignoring case; any other
                    // type runs nothing.
                    if (StrUtil.equals(type, "postgres")) {
                        // When the connection check fails, the database is created before the
                        // scripts run.
                        if (!PostgreSqlExcutor.dbIsExist(host, port, dbName, username, password)) {
                            System.out.println("连接" + host + ":" + port + "下的数据库:" + dbName + "失败！用户名:" + username + "密码:******");
                            System.out.println("连接失败，开始创建db！");
                            PostgreSqlExcutor.createDatabase(host, port, dbName, username, password);
                            System.out.println(dbName + "创建成功！");
                        }
                        // The confirmation flag is passed on to the executor.
                        PostgreSqlExcutor.excuteSql(host, port, dbName, username, password, sqls, secondConfirm);
                    } else if (StrUtil.equalsIgnoreCase(type, "mysql")) {
                        if (!MysqlExcutor.dbIsExist(host, port, dbName, username, password)) {
                            System.out.println("连接" + host + ":" + port + "下的数据库:" + dbName + "失败！用户名:" + username + "密码:******");
                            System.out.println("连接失败，开始创建db！");
                            MysqlExcutor.createDatabase(host, port, dbName, username, password);
                            System.out.println(dbName + "创建成功！");
                        }
                        MysqlExcutor.excuteSql(host, port, dbName, username, password, sqls, secondConfirm);
                    }
                }
            }
        }



        /*更新静态版本号*/
        if (StrUtil.isNotBlank(nacosServer) && !StrUtil.equals(nacosServer, "127.0.0.1") && StrUtil.isNotBlank(namespace) && !StrUtil.equals(namespace, "devspace1")) {
            // Reached only when the Nacos server and namespace are set and differ from the
            // built-in defaults. The same version goes to common.yaml of both groups, and a blank
            // version makes each call return early.
            doUpdateStaticVersion("anymetrics", "common.yaml", staticVersion, specialKeys);
            doUpdateStaticVersion("dwstardis", "common.yaml", staticVersion, specialKeys);
        }

        System.out.println("初始化配置及SQL执行完成！");

    }


    /**
     * Without install_config_update.yaml, the original text is returned and nothing is written.
     * Otherwise, keys found by comparing the patch's install_config.yaml with the current file are
     * merged in first. The update file is then merged over the result, so on a shared key the
     * update file's value stays.
     */
    private static String saveInstallConfig() {
        //处理原始配置文件
        String originConfig = FileUtils.readFile(installConfigPath);
        Map<String, Object> originConfigMap = NewYamlHelper.parseYamlWithQuotes(originConfig);

        String updateConfig;
        // Any failure reading the update file counts as the file being absent.
        try {
            updateConfig = FileUtils.readFile(changeConfigPath.concat("install_config_update.yaml"));
        } catch (Exception e) {
            System.out.println("未找到install_config_update.yaml,已跳过install_config更新");
            return originConfig;
        }
        Map<String, Object> updateConfigMap = NewYamlHelper.parseYamlWithQuotes(updateConfig);

        //处理patch包配置文件
        String changeConfig = FileUtils.readFile(changeConfigPath.concat("install_config.yaml"));
        Map<String, Object> changeConfigMap = NewYamlHelper.parseYamlWithQuotes(changeConfig);

        //比较补丁包新增配置
        Map<String, Object> addKeyMap = NewYamlHelper.compareMapsKeyDiff(changeConfigMap, originConfigMap);
        NewYamlHelper.mergeConfig(originConfigMap, addKeyMap, "");

        //更新现有配置(直接覆盖)
        NewYamlHelper.mergeConfig(originConfigMap, updateConfigMap, "");

        //更新install_config.yaml
        String finalConfig = NewYamlHelper.dumpYaml(originConfigMap);
        // The merged YAML is written back under the fixed name install_config.yaml in the
        // directory of installConfigPath, e.g. ./install_config/, and the same text is returned to
        // main.
        writeDataToFile(finalConfig, "install_config.yaml", installConfigPath.substring(0, installConfigPath.lastIndexOf('/') + 1));

        return finalConfig;
    }

    /**
     * 变更配置写入到本地文件
     */
    private static void changeConfigToLocal(List<String> apps, Map<String, Object> resourceMap, Map<String, Object> resourceListMap, Map<String, String> specialKeys) {
        //处理补丁包配置文件
        File decompress = new File(changeConfigPath);
        // Nothing happens unless the patch directory exists. For each app, only the file named
        // <app>.yaml is applied, and its edits land in path/<app>/.
        if (decompress.exists() && decompress.isDirectory()) {
            for (String app : apps) {
                File[] updateFiles = decompress.listFiles();
                for (File updateFile : updateFiles) {
                    if (updateFile.getName().equals(app.concat(".yaml"))) {
                        String fileName = updateFile.getName();
                        //解析补丁包配置文件
                        Map<String, Object> map = NewYamlHelper.readYamlWithQuotes(new File(changeConfigPath + fileName));
                        // fileChangeMap, below, holds the edited nested map per dataId. Each entry
                        // starts from the map already edited in this run, or else from the local
                        // file, so several entries on one dataId accumulate; nothing is written
                        // until the final loop.
                        List<Map<String, Object>> deleteList = getDeleteList(map);
                        Set<String> deleteFileDataIds = getDeleteFileDataIds(deleteList);

                        //文件变更map,key=dataId，value=当前修改后map
                        Map<String, Map<String, Object>> fileChangeMap = Maps.newHashMap();

                        //变更全新配置
                        List<Map<String, Object>> replace = (List<Map<String, Object>>) map.get("replace");
                        // Replace text that parses as YAML becomes the base for later entries;
                        // text that fails to parse is written to the file at once.
                        if (null != replace) {
                            for (Map<String, Object> configMap : replace) {
                                String dataId = configMap.get("dataId").toString();
                                Object config = configMap.get("config");
                                String s = NewYamlHelper.cleanConfigString(config.toString());

                                Map<String, Object> stringObjectMap = null;
                                try {
                                    stringObjectMap = NewYamlHelper.parseYamlWithQuotes(s);
                                    fileChangeMap.put(dataId, stringObjectMap);
                                } catch (Exception e) {
                                    //非yaml文件直接写入
                                    writeDataToFile(s, dataId, path.concat(app).concat("/"));
                                }

                            }
                        }

                        //变更新增资源配置
                        List<Map<String, Object>> add = (List<Map<String, Object>>) map.get("add");
                        if (null != add) {
                            for (Map<String, Object> configMap : add) {
                                // Add entries need dataId and key. The dotted key is turned into a
                                // nested map and merged into the file's map.
                                String dataId = configMap.get("dataId").toString();
                                String key = configMap.get("key").toString();
                                Object value = configMap.get("value");
                                Map<String, Object> originMap;
                                if (fileChangeMap.get(dataId) != null) {
                                    originMap = fileChangeMap.get(dataId);
                                } else {
                                    //读取当前配置文件
                                    String originConfig = FileUtils.readFile(path.concat(app).concat("/").concat(dataId));
                                    originMap = NewYamlHelper.parseYamlWithQuotes(originConfig);
                                }

                                Map<String, Object> configKeysMap = Maps.newHashMap();
                                YamlHelper.putNestedKey(configKeysMap, key, value);
                                YamlHelper.mergeConfig(originMap, configKeysMap, "");

                                fileChangeMap.put(dataId, originMap);
                            }
                        }

                        //变更更新资源配置
                        List<Map<String, Object>> update = (List<Map<String, Object>>) map.get("update");
                        if (null != update) {
                            for (Map<String, Object> configMap : update) {
                                String dataId = configMap.get("dataId").toString();
                                String key = configMap.get("key").toString();
                                // The new value comes from the entry's update field and must be
                                // non-null.
                                Object value = configMap.get("update");
                                Map<String, Object> originMap;
                                if (fileChangeMap.get(dataId) != null) {
                                    originMap = fileChangeMap.get(dataId);
                                } else {
                                    //读取当前配置文件
                                    String originConfig = FileUtils.readFile(path.concat(app).concat("/").concat(dataId));
                                    originMap = NewYamlHelper.parseYamlWithQuotes(originConfig);
                                }

                                //比较原配置与现场配置是否一致
                                if (!ObjectUtil.equals(YamlHelper.getNestedValue(originMap, key), value)
                                        && !StrUtil.equals(StrUtil.toStringOrNull(YamlHelper.getNestedValue(originMap, key)), value.toString())
                                ) {
                                    // Reached only when the file value differs from the new one
                                    // both as objects and as text. For example, a file value 30
                                    // against a patch value "30" counts as equal, so the entry is
                                    // skipped and nothing is merged.
                                    if (secondConfirm) {
                                        System.out.println("key:" + key + ",生产值为:" + YamlHelper.getNestedValue(originMap, key) + ",更新值为:" + value);
                                        System.out.println("原配置与现场环境配置不一致，请确认是否更新？(y/n)");
                                        Scanner scanner = new Scanner(System.in);
                                        String in = scanner.next();
                                        if (!StrUtil.equalsIgnoreCase(in, "y")) {
                                            continue;
                                        }
                                    }

                                    Map<String, Object> configKeysMap = Maps.newHashMap();
                                    YamlHelper.putNestedKey(configKeysMap, key, value);
                                    YamlHelper.mergeConfig(originMap, configKeysMap, "");

                                    fileChangeMap.put(dataId, originMap);
                                }
                            }
                        }

                        if (CollectionUtil.isNotEmpty(deleteList)) {
                            for (Map<String, Object> configMap : deleteList) {
                                String dataId = normalizeYamlValue(configMap.get("dataId"));
                                // Whole-file deletion prompts with the file's path shown as the
                                // value, removes the local file, drops any pending edits for it
                                // and skips key removal.
                                if (deleteFileDataIds.contains(dataId) || isDeleteWholeFile(configMap)) {
                                    if (!confirmDelete("文件", dataId, path.concat(app).concat("/").concat(dataId))) {
                                        continue;
                                    }
                                    deleteLocalFileIfExists(path.concat(app).concat("/"), dataId);
                                    fileChangeMap.remove(dataId);
                                    continue;
                                }
                                String key = normalizeYamlValue(configMap.get("key"));
                                Map<String, Object> originMap;
                                if (fileChangeMap.get(dataId) != null) {
                                    originMap = fileChangeMap.get(dataId);
                                } else {
                                    //读取当前配置文件
                                    String originConfig = FileUtils.readFile(path.concat(app).concat("/").concat(dataId));
                                    originMap = NewYamlHelper.parseYamlWithQuotes(originConfig);
                                }
                                // Key deletions prompt with the current nested value; a declined
                                // prompt leaves the map untouched.
                                if (secondConfirm) {
                                    System.out.println("dataId:" + dataId + ",key:" + key + ",生产值为:" + YamlHelper.getNestedValue(originMap, key));
                                    System.out.println("即将删除该配置 key:" + key + "，请确认是否删除？(y/n)");
                                    Scanner scanner = new Scanner(System.in);
                                    String in = scanner.next();
                                    if (!StrUtil.equalsIgnoreCase(in, "y")) {
                                        continue;
                                    }
                                }
                                YamlHelper.removeNestedKey(originMap, key);
                                fileChangeMap.put(dataId, originMap);
                            }
                        }

                        // Each changed dataId is restored with specialKeys, dumped, resolved from
                        // resourceMap and then resourceListMap, and written over
                        // path/<app>/<dataId>. A dataId marked for whole-file deletion is not
                        // written, even when its prompt was declined.
                        for (Map.Entry<String, Map<String, Object>> stringMapEntry : fileChangeMap.entrySet()) {
                            if (deleteFileDataIds.contains(stringMapEntry.getKey())) {
                                continue;
                            }
                            Map<String, Object> stringObjectMap = NewYamlHelper.restoreNestedMap(stringMapEntry.getValue(), specialKeys);
                            String replaceConfig = PropertyPlaceholderHelper.replacePlaceholders(NewYamlHelper.dumpYaml(stringObjectMap), resourceMap);
                            String replaceListConfig = PropertyPlaceholderHelper.replacePlaceholders(replaceConfig, resourceListMap);
                            writeDataToFile(replaceListConfig, stringMapEntry.getKey(), path.concat(app).concat("/"));
                        }
                    }

                }
            }

        }
    }


    /**
     * Applies the update entries for one dataId to the flat map and returns the updated flag,
     * which is set when any key is written. Lists are stored as given, without a prompt. Scalars
     * need both current and update: they get placeholders resolved when either value names a
     * resource key, add an old-to-new pair to commentKeysMap, and are coerced before storing. For
     * example, key server.port with current 8080 and update 9090 records "port: 8080" mapped to
     * "port: 9090".
     */
    public static boolean updateKeys(String nacosDataId, List update, Map<String, Object> resourceMap, Map<String, Object> resourceListMap, Map<String, String> commentKeysMap, Map<String, String> specialKeys, Map<String, Object> configKeysMap, boolean updated) {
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
            
            // 特殊处理列表类型的值
            if (updateValueObj instanceof List) {
                configKeysMap.put(key, updateValueObj);
                System.out.println("更新配置key:" + key + ",value(列表类型):" + updateValueObj);
                updated = true;
            } else {
                // 字符串类型处理逻辑
                String currentValue = currentValueObj.toString();
                String updateValue = updateValueObj.toString();
                // Placeholders are resolved in the new value only, and only when the old or new
                // value refers to a resource key.
                boolean isResource = YamlHelper.hasResourceKey(configMap.get("current").toString(), resourceMap, resourceListMap) 
                        || YamlHelper.hasResourceKey(configMap.get("update").toString(), resourceMap, resourceListMap);
                if (isResource) {
                    //替换资源值
                    updateValue = PropertyPlaceholderHelper.replacePlaceholders(updateValue, resourceMap);
                    updateValue = PropertyPlaceholderHelper.replacePlaceholders(updateValue, resourceListMap);
                }
                // The leaf is the last dotted segment, renamed through specialKeys when it is
                // listed there.
                commentKeysMap.put(String.format(CONFIG_TEMPLATE, specialKeys.containsKey(keyArray.get(keyArray.size() - 1)) ? specialKeys.get(keyArray.get(keyArray.size() - 1)) : keyArray.get(keyArray.size() - 1), currentValue),
                        String.format(CONFIG_TEMPLATE, specialKeys.containsKey(keyArray.get(keyArray.size() - 1)) ? specialKeys.get(keyArray.get(keyArray.size() - 1)) : keyArray.get(keyArray.size() - 1), updateValue));
                // 比较原配置和现场配置
                if (!StrUtil.equals(String.valueOf(configKeysMap.get(key)), updateValue)) {
                    // A prompt appears only when the live value, as text, differs from the new
                    // one; an absent key reads as "null" and so differs. A value that already
                    // matches is still rewritten and counts as an update.
                    if (secondConfirm) {
                        System.out.println("key:" + key + ",生产值为:" + configKeysMap.get(key) + ",更新值为:" + updateValue);
                        System.out.println("原配置与现场环境配置不一致，请确认是否更新？(y/n)");
                        Scanner scanner = new Scanner(System.in);
                        String in = scanner.next();
                        if (!StrUtil.equalsIgnoreCase(in, "y")) {
                            continue;
                        }
                    }
                }

                // The value is coerced by text: numeric strings become numbers of the same value
                // (whole numbers stay whole); "true" and "false" in any case become booleans;
                // anything else stays a string.
                configKeysMap.put(key, NumberUtil.isNumber(updateValue) ? toNumber(updateValue) : (StrUtil.equalsIgnoreCase(updateValue, "true") || StrUtil.equalsIgnoreCase(updateValue, "false"))
                        ? BooleanUtil.toBoolean(updateValue)
                        : updateValue);
                System.out.println("更新配置key:" + key + ",更新value:" + updateValue);
                updated = true;
            }
        }
        return updated;
    }


    /**
     * Adds the entries for one dataId whose key is not yet in the flat map, so existing values are
     * never overwritten here. Returns the updated flag, which is set when any key is added.
     */
    public static boolean newKeys(String nacosDataId, List add, Map<String, Object> configKeysMap, Map<String, Object> resourceMap, Map<String, Object> resourceListMap, boolean updated) {
        List<Map<String, Object>> addList = add;
        for (Map<String, Object> configMap : addList) {
            String dataId = configMap.get("dataId").toString();
            if (!StrUtil.equals(dataId, nacosDataId)) {
                continue;
            }
            String key = configMap.get("key").toString();
            if (configKeysMap.containsKey(key)) {
                continue;
            }
            // The value must be non-null; its text decides whether placeholders are resolved.
            boolean isResource = YamlHelper.hasResourceKey(configMap.get("value").toString(), resourceMap, resourceListMap);
            Object valueObj = configMap.get("value");
            
            // 特殊处理列表类型的值
            if (valueObj instanceof List) {
                configKeysMap.put(key, valueObj);
                System.out.println("新增配置key:" + key + ",value(列表类型):" + valueObj);
                updated = true;
            } else {
                // 字符串类型处理逻辑
                String value = configMap.get("value").toString();
                if (isResource) {
                    //替换资源值
                    value = PropertyPlaceholderHelper.replacePlaceholders(value, resourceMap);
                    value = PropertyPlaceholderHelper.replacePlaceholders(value, resourceListMap);
                }
                // This is the same coercion as in updateKeys: "8080" becomes Long 8080 and "TRUE"
                // becomes Boolean true.
                configKeysMap.put(key, NumberUtil.isNumber(value) ? toNumber(value) : (StrUtil.equalsIgnoreCase(value, "true") || StrUtil.equalsIgnoreCase(value, "false"))
                        ? BooleanUtil.toBoolean(value)
                        : value);
                System.out.println("新增配置key:" + key + ",value:" + value);
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Numeric text keeps its value: whole numbers become Long, e.g. 3000000000, others Double, e.g.
     * 1.5.
     */
    private static Number toNumber(String value) {
        // NumberUtil.isLong picks the branch, so "1.0" goes to Double 1.0 while "42" stays Long
        // 42.
        return NumberUtil.isLong(value) ? (Number) Long.valueOf(value) : NumberUtil.parseNumber(value).doubleValue();
    }

    /**
     * A missing delete section yields an empty list, so callers can loop without null checks.
     */
    private static List<Map<String, Object>> getDeleteList(Map<String, Object> map) {
        Object delete = map.get("delete");
        if (null == delete) {
            return Lists.newArrayList();
        }
        return (List<Map<String, Object>>) delete;
    }

    /**
     * Collects the dataIds of entries whose key is '*'. The LinkedHashSet keeps patch order and
     * drops duplicates, and blank dataIds are ignored; e.g. entries (a.yaml, '*'), (a.yaml, '*')
     * and (b.yaml, x) give {a.yaml}.
     */
    private static Set<String> getDeleteFileDataIds(List<Map<String, Object>> deleteList) {
        Set<String> dataIds = new LinkedHashSet<>();
        for (Map<String, Object> configMap : deleteList) {
            if (!isDeleteWholeFile(configMap)) {
                continue;
            }
            String dataId = normalizeYamlValue(configMap.get("dataId"));
            if (StrUtil.isNotBlank(dataId)) {
                dataIds.add(dataId);
            }
        }
        return dataIds;
    }

    private static boolean isDeleteWholeFile(Map<String, Object> configMap) {
        // *必须用单引号包裹，否则yaml解析有问题
        if (configMap == null) {
            return false;
        }
        // The key is normalized first, so '*', "*" and padded forms all count.
        return StrUtil.equals(DELETE_WHOLE_FILE_KEY, normalizeYamlValue(configMap.get("key")));
    }

    /**
     * Trims, then strips one pair of matching single or double quotes, e.g. " 'a.yaml' " gives
     * a.yaml; a lone quote or a mismatched pair is kept. Because && binds tighter than ||, the two
     * quote checks are alternatives. A null value stays null.
     */
    private static String normalizeYamlValue(Object value) {
        if (null == value) {
            return null;
        }
        String text = StrUtil.trim(value.toString());
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'") || text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    private static void deleteLocalFileIfExists(String directoryPath, String dataId) {
        File file = new File(directoryPath, dataId);
        // Only an existing regular file is deleted, and the message prints only when the deletion
        // succeeds.
        if (file.exists() && file.isFile() && file.delete()) {
            System.out.println("删除本地配置文件,dataId:" + dataId);
        }
    }

    private static boolean confirmDelete(String deleteType, String deleteName, String currentValue) {
        // With confirmation off, every deletion proceeds; otherwise only y or Y confirms.
        // currentValue is whatever the caller passes for display: a local path or the Nacos
        // content.
        if (!secondConfirm) {
            return true;
        }
        System.out.println(deleteType + ":" + deleteName + ",生产值为:" + currentValue);
        System.out.println("即将删除该配置 " + deleteType + ":" + deleteName + "，请确认是否删除？(y/n)");
        Scanner scanner = new Scanner(System.in);
        String in = scanner.next();
        return StrUtil.equalsIgnoreCase(in, "y");
    }

    private static void backupAndDeleteNacosFiles(String group, Set<String> deleteFileDataIds, Map<String, String> config) {
        // There is nothing to do without whole-file deletes or when the group is empty.
        if (CollectionUtil.isEmpty(deleteFileDataIds) || CollectionUtil.isEmpty(config)) {
            return;
        }
        String version = getCurrentVersionFromUpdateFile();
        // The backup group is group_bak, or group_<version>_bak when the update file gives a
        // version; e.g. anymetrics with 1.2.0 gives anymetrics_1.2.0_bak.
        String backupGroup = StrUtil.isBlank(version) ? group + "_bak" : group + "_" + version + "_bak";
        for (String dataId : deleteFileDataIds) {
            // Only dataIds present in the live group are handled.
            if (!config.containsKey(dataId)) {
                continue;
            }
            String currentContent = config.get(dataId);
            if (!confirmDelete("文件", dataId, currentContent)) {
                continue;
            }
            // The content is published to the backup group before the delete of the original is
            // issued.
            NacosUtils.publishNacosConfigV2(nacosServer, namespace, nacosUsername, nacosPassword, backupGroup, dataId, currentContent, nacosPort);
            System.out.println("备份配置文件,dataId:" + dataId + ",group:" + backupGroup);
            NacosUtils.deleteNacosConfigV2(nacosServer, namespace, nacosUsername, nacosPassword, group, dataId, nacosPort);
            System.out.println("删除配置文件,dataId:" + dataId + ",group:" + group);
        }
    }

    /**
     * Returns the old version from the first line of the update file that contains "->" and a
     * colon. It takes the text between the first and second colon, then the part of that before
     * "->": "anymetrics: 1.2.0 -> 1.3.0" gives 1.2.0. A missing file, no match or an I/O error
     * gives null.
     */
    private static String getCurrentVersionFromUpdateFile() {
        String updateFilePath = changeConfigPath.concat("update");
        File updateFile = new File(updateFilePath);
        if (!updateFile.exists()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(updateFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (StrUtil.isBlank(line) || !line.contains("->")) {
                    continue;
                }
                List<String> parts = StrUtil.splitTrim(line, ":");
                if (CollectionUtil.isEmpty(parts) || parts.size() < 2) {
                    continue;
                }
                List<String> versions = StrUtil.splitTrim(parts.get(1), "->");
                if (!CollectionUtil.isEmpty(versions) && versions.size() >= 2) {
                    return versions.get(0);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取静态版本号
     */
    private static String getStaticVersion() {
        // Three sources are tried in order, each only while the version is still blank: the update
        // file, the live Nacos common.yaml, then the local bigmeta/application.yml. The result is
        // null when all fail.
        String staticVersion = null;
        String updateFilePath = changeConfigPath.concat("update");
        File updateFile = new File(updateFilePath);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(updateFile));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines naming one of the three markers are read to the end, so the last match
                // wins. The text after "->" is the new version, e.g. "any-metrics: 1.0 -> 2.0"
                // gives 2.0.
                if (StrUtil.isNotBlank(line) && (line.contains("newbig") || line.contains("any-metrics") || line.contains("fe/workstation"))) {
                    List<String> split = StrUtil.split(line, "->");
                    staticVersion = StrUtil.trim(split.get(1));
                }
            }
            reader.close(); // Remember to close the reader when finished
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (StrUtil.isBlank(staticVersion)) {
            try {
                Map<String, String> specialKeys = Maps.newHashMap();
                // 读取现场配置
                Map<String, String> config = NacosUtils.queryNacosConfig(nacosServer, namespace, "anymetrics", nacosUsername, nacosPassword, nacosPort);
                // Group dwstardis is the fallback when anymetrics has no configs. With neither,
                // null is returned without trying the local file.
                if (CollectionUtil.isEmpty(config)) {
                    config = NacosUtils.queryNacosConfig(nacosServer, namespace, "dwstardis", nacosUsername, nacosPassword, nacosPort);
                }

                if (CollectionUtil.isEmpty(config)) {
                    System.out.println("未获取到线上配置！");
                    return null;
                }

                String currentConfig = config.get("common.yaml");
                Map<String, Object> currentConfigMap = YamlHelper.loadAs(currentConfig, Map.class);
                // Flattened with an empty specialKeys map, since only the top-level static_version
                // is read.
                Map<String, Object> configKeysMap = NewYamlHelper.flattenMap(currentConfigMap, null, true, specialKeys);
                // An absent key stays null, so the local-file fallback below still runs.
                staticVersion = StrUtil.toStringOrNull(configKeysMap.get("static_version"));
            } catch (Exception e) {

            }
        }

        // Nacos failures are swallowed above. Here the last static_version line in the local file
        // supplies the text after its first colon, e.g. "static_version: 2.0" gives 2.0, and read
        // errors are swallowed too.
        if (StrUtil.isBlank(staticVersion)) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(path.concat("bigmeta/application.yml")));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (StrUtil.isNotBlank(line) && line.contains("static_version")) {
                        List<String> split = StrUtil.split(line, ":");
                        staticVersion = split.get(1).trim();
                    }
                }
                reader.close();
            } catch (Exception e) {

            }
        }
        return staticVersion;
    }


    /**
     * 更新前端静态版本号
     */
    private static void updateStaticVersion(Map<String, String> specialKeys) {
        String updateFilePath = changeConfigPath.concat("update");
        File updateFile = new File(updateFilePath);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(updateFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (StrUtil.isNotBlank(line) && (line.contains("newbig") || line.contains("any-metrics") || line.contains("fe/workstation"))) {
                    List<String> split = StrUtil.split(line, "->");
                    String staticVersion = StrUtil.trim(split.get(1));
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
            reader.close(); // Remember to close the reader when finished
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void doUpdateStaticVersion(String app, String dataId, String staticVersion, Map<String, String> specialKeys) {
        // No-op for a blank version or an empty group.
        if (StrUtil.isBlank(staticVersion)) {
            return;
        }
        Map<String, String> config = NacosUtils.queryNacosConfig(nacosServer, namespace, app, nacosUsername, nacosPassword, nacosPort);
        if (CollectionUtil.isEmpty(config)) {
            return;
        }
        String currentConfig = config.get(dataId);
        // 处理注释
        String formatConfig = YamlCommentUtils.formatConfig(currentConfig);
        YamlCommentUtils.buildStringComment(formatConfig, app, dataId);
        Map<String, String> commentKeysMap = Maps.newHashMap();
        Map<String, Object> currentConfigMap = YamlHelper.loadAs(currentConfig, Map.class);
        Map<String, Object> configKeysMap = NewYamlHelper.flattenMap(currentConfigMap, null, true, specialKeys);
        // Sets the top-level static_version, adding it when absent, then publishes the whole
        // restored file. commentKeysMap stays empty because no old-to-new lines apply, and
        // placeholders resolve from the config's own values.
        configKeysMap.put("static_version", staticVersion);
        Map<String, Object> nacosConfigMap = NewYamlHelper.restoreFlattenedMap(configKeysMap, specialKeys);
        String updateConfig = YamlCommentUtils.addComment(commentKeysMap, NewYamlHelper.dumpYaml(nacosConfigMap), app, dataId);
        updateConfig = PropertyPlaceholderHelper.replacePlaceholders(updateConfig, configKeysMap);
        NacosUtils.publishNacosConfigV2(nacosServer, namespace, nacosUsername, nacosPassword, app, dataId, updateConfig, nacosPort);
        System.out.println("更新前端版本号:" + staticVersion);
    }


    /**
     * 检查并创建命名空间（如果不存在）
     *
     * @param nacosServer   nacos服务器地址
     * @param namespace     命名空间
     * @param nacosUsername nacos用户名
     * @param nacosPassword nacos密码
     */
    public static void createNamespaceIfNotExist(String nacosServer, String namespace, String nacosUsername, String nacosPassword) {
        // The port comes from the nacosPort field, not from a parameter.
        NacosUtils.createNamespace(nacosServer, namespace, nacosUsername, nacosPassword, nacosPort);
    }

    /**
     * 将指定文件夹下的所有文件拷贝并保存到目标位置
     *
     * @param sourceFolderPath 源文件夹路径
     * @param targetFolderPath 目标文件夹路径
     */
    public static void copyConfig(String sourceFolderPath, String targetFolderPath, Map<String, Object> resourceMap, Map<String, Object> resourceListMap, String staticVersion) {
        // Creates the target folder, then copies each regular file of the source folder line by
        // line; sub-folders are ignored.
        File targetFolder = new File(targetFolderPath);
        if (!targetFolder.exists()) {
            targetFolder.mkdirs(); // Create the target folder if it doesn't exist
        }

        File sourceFolder = new File(sourceFolderPath);
        // listFiles returns null when the source is missing or not a directory, and then nothing
        // is copied.
        File[] files = sourceFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    try {
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        // Construct the target file path by combining the target folder path and the name of the source file
                        String targetFilePath = targetFolderPath + File.separator + file.getName();
                        BufferedWriter writer = new BufferedWriter(new FileWriter(targetFilePath));

                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Only lines that start at column zero with static_version: are
                            // rewritten, so indented keys keep their value.
                            if (StrUtil.startWith(line, "static_version:")) {
                                // Without a version found anywhere the patch's line is kept.
                                line = StrUtil.isBlank(staticVersion) ? line : "static_version: " + staticVersion;
                            }
                            //替换资源值
                            String modifiedLine = PropertyPlaceholderHelper.replacePlaceholders(line, resourceMap);
                            // Placeholders resolve from resourceMap first, then from
                            // resourceListMap.
                            modifiedLine = PropertyPlaceholderHelper.replacePlaceholders(modifiedLine, resourceListMap);

                            writer.write(modifiedLine);
                            // newLine uses the platform separator and also ends the last line.
                            writer.newLine(); // Add a new line after writing the modified line
                        }

                        reader.close();
                        writer.close();
                    } catch (IOException e) {
                        // A failure on one file is printed, and the remaining files are still
                        // copied.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 将变更后的配置写入指定文件
     *
     * @param data          写入文件之后得配置
     * @param fileName      文件名称
     * @param directoryPath 文件目录
     */
    public static void writeDataToFile(String data, String fileName, String directoryPath) {
        // Any existing file at the target is overwritten.
        File targetFolder = new File(directoryPath);
        if (!targetFolder.exists()) {
            targetFolder.mkdirs(); // Create the target folder if it doesn't exist
        }

        // Construct the target file path by combining the target folder path and the specified file name
        String targetFilePath = directoryPath + File.separator + fileName;
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(targetFilePath))) {
            // Simply write the entire data string to the file
            writer.write(data);
        } catch (IOException e) {
            // Unlike copyConfig, a write failure here is rethrown as a RuntimeException naming the
            // path, which stops the caller.
            throw new RuntimeException("写入文件失败:" + targetFilePath, e);
        }
    }

    /**
     * 返回需要读取的配置及sql文件名称
     */
    private static List<String> needReadFile() {

        // Each line of the update file contributes the text before its first colon as an app name,
        // which allows <app>.yaml, <app>_mysql.sql and <app>_postgres.sql; e.g. "anymetrics: 1.0
        // -> 2.0" allows anymetrics.yaml.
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
            reader.close(); // Remember to close the reader when finished
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileNames;
    }

}
