/*
 * Adds plain SnakeYAML loading, and the flattening of install_config into placeholder keys, to the
 * nested-map helpers it inherits. parseInstallConfig fills the two maps that hasResourceKey then
 * checks a text's ${...} keys against, using PropertyPlaceholderHelper's pattern.
 */
package com.rallavex;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.yaml.snakeyaml.Yaml;

/**
 * Yaml工具：多层级Map的读写沿用NewYamlHelper，这里补充普通加载和install_config资源解析
 */
public class YamlHelper extends NewYamlHelper {

    // 普通加载，不保留引号
    public static <T> T loadAs(String content, Class<T> type) {
        return new Yaml().loadAs(content, type);
    }

    // 按UTF-8读取文件后加载
    public static <T> T loadAs(File file, Class<T> type) {
        return loadAs(FileUtils.readFile(file.getPath()), type);
    }

    /**
     * 遍历install_config，key以"."连接并加上前缀，如 prefix "env_resource." 得到 env_resource.mysql.host；
     * 普通值放入resourceMap，列表值放入resourceListMap
     */
    public static void parseInstallConfig(Map<String, Object> installConfigMap, Map<String, Object> resourceMap, Map<String, Object> resourceListMap, String prefix) {
        if (installConfigMap == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : installConfigMap.entrySet()) {
            // String.valueOf lets non-string YAML keys such as numbers join the path as text; two
            // keys that print alike end in one entry, the later value winning.
            String key = prefix.concat(String.valueOf(entry.getKey()));
            Object value = entry.getValue();
            if (value instanceof Map) {
                // Only leaves are stored: a nested map gets no entry of its own, so
                // ${env_resource.mysql} matches nothing, and an empty map adds no key.
                parseInstallConfig((Map<String, Object>) value, resourceMap, resourceListMap, key.concat("."));
            } else if (value instanceof List) {
                resourceListMap.put(key, value);
            } else {
                resourceMap.put(key, value);
            }
        }
    }

    // 文本中是否含有 ${key} 占位符，且key在任一资源map中
    public static boolean hasResourceKey(String text, Map<String, Object> resourceMap, Map<String, Object> resourceListMap) {
        if (text == null) {
            return false;
        }
        Matcher matcher = PropertyPlaceholderHelper.PLACEHOLDER.matcher(text);
        while (matcher.find()) {
            if (resourceMap.containsKey(matcher.group(1)) || resourceListMap.containsKey(matcher.group(1))) {
                return true;
            }
        }
        return false;
    }
}
