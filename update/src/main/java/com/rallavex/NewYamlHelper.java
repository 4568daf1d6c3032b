/*
 * Reads YAML text into nested LinkedHashMap and List trees while keeping the quote style of string
 * scalars, and writes such trees back with a dumper whose representer turns those quotes back into
 * YAML quoting. Parsing goes through SnakeYAML's node tree: buildValue maps each scalar by its
 * resolved tag to Boolean, Double, Long, the text "null" or a string, and handleStringWithQuotes
 * wraps quoted strings in their original quote characters. A second group works on plain maps:
 * flattenMap turns nesting into dotted keys and records keys that already contain dots in a
 * caller-supplied specialKeys map, so restoreFlattenedMap can rebuild the nesting with
 * putNestedKey and then put the original names back. Other helpers merge, read, remove and diff
 * nested maps by dotted path, and compare the key structure of two documents.
 */
package com.rallavex;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * All members are static; the two Yaml instances are shared by every caller of the class.
 */
public class NewYamlHelper {
    // 解析器：用于将YAML字符串转为Java对象
    private static final Yaml yamlParser = new Yaml();

    // 生成器：用于将Java对象转为YAML字符串，使用自定义表示器保留引号
    private static final Yaml yamlDumper;

    static {
        // 初始化生成器，设置表示器以保留引号
        DumperOptions dumperOptions = new DumperOptions();
        // PLAIN here is only a default, because CustomRepresenter picks the style for each scalar;
        // BLOCK makes maps and lists print as indented blocks instead of inline {...} and [...].
        dumperOptions.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The custom representer is what turns strings such as "'abc'" produced by buildValue back
        // into quoted scalars; flattenYaml also loads through this instance.
        yamlDumper = new Yaml(new CustomRepresenter(), dumperOptions);
    }

    // 自定义表示器：根据原始引号类型保留引号
    private static class CustomRepresenter extends Representer {

        /**
         * SnakeYAML calls this for every scalar it dumps; the style passed in is used only for the
         * null case, and every other branch chooses its own style.
         */
        @Override
        protected Node representScalar(Tag tag, String value, DumperOptions.ScalarStyle style) {
            // The text "null" is the marker buildValue stores for YAML nulls, so it is written
            // with the null tag and comes out as null again rather than as a string.
            if(StrUtil.equals(value, "null")) {
                return super.representScalar(Tag.NULL, value, style);
            }
            // 只处理字符串类型的标量
            if (tag == Tag.STR) {
                // 检查原始值是否被引号包围
                if (value.startsWith("'") || value.startsWith("\"")) {
                    // 检查引号类型并保持一致
                    if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
                        // Example: buildValue turns the source 'abc' into the Java string "'abc'";
                        // this strips the outer quotes and emits abc single-quoted, so the file
                        // keeps 'abc'. The length check stops a lone quote character from being
                        // treated as a pair.
                        return super.representScalar(tag, value.substring(1, value.length() - 1), DumperOptions.ScalarStyle.SINGLE_QUOTED);
                    } else if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                        // Same round trip for double quotes: the Java string "\"x\"" is written as
                        // the double-quoted scalar x.
                        return super.representScalar(tag, value.substring(1, value.length() - 1), DumperOptions.ScalarStyle.DOUBLE_QUOTED);
                    }
                }
            }
            // 其他情况使用无引号风格
            return super.representScalar(tag, value, DumperOptions.ScalarStyle.PLAIN);
        }
    }

    // 方法1：将YAML字符串解析为Map对象，尝试保留字符串引号
    public static Map<String, Object> parseYamlWithQuotes(String yamlStr) {
        // compose builds the node tree without constructing Java objects, so each scalar's tag and
        // quote style can still be read.
        try {
            // 解析为Node树，以便获取样式信息
            Node node = new Yaml().compose(new StringReader(yamlStr));
            // Empty or comment-only input composes to null, so this returns null; a root that is a
            // list or a scalar fails this cast, and the catch below wraps the ClassCastException.
            return (Map<String, Object>) buildValue(node);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse YAML with quotes", e);
        }
    }

    // 辅助方法：根据Node构建对应的Java对象，保留字符串样式
    private static Object buildValue(Node node) {
        // Reached for an empty document at the root.
        if (node == null) {
            return null;
        }

        // Scalars are dispatched on the tag SnakeYAML's resolver assigned, not on the raw text, so
        // a quoted '123' carries the string tag and keeps its quotes instead of becoming a Long.
        if (node instanceof ScalarNode) {
            ScalarNode scalarNode = (ScalarNode) node;
            String value = scalarNode.getValue();
            Tag tag = scalarNode.getTag();
            DumperOptions.ScalarStyle style = scalarNode.getScalarStyle();

            // 处理布尔值
            if (tag == Tag.BOOL) {
                // the bool tag also covers YAML's yes/on and no/off, which BooleanUtil reads as well
                return BooleanUtil.toBoolean(value);
            }
            // 处理浮点数
            else if (tag == Tag.FLOAT) {
                try {
                    // Float-tagged forms that Java cannot parse, such as .inf or .nan, end up in
                    // the catch and are kept as text.
                    return Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    // 解析失败时，根据样式保留引号
                    return handleStringWithQuotes(value, style);
                }
            }
            // 处理整数（超出long范围时按字符串处理）
            else if (tag == Tag.INT) {
                try {
                    // BigInteger accepts only an optional sign and decimal digits, so int-tagged
                    // forms like 0x1F or 1_000 throw here and are kept as text.
                    BigInteger bigInt = new BigInteger(value);
                    // Example: 9223372036854775807 fits and becomes a Long, while
                    // 9223372036854775808 is one past Long.MAX_VALUE and is kept as the string.
                    if (bigInt.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) >= 0 &&
                            bigInt.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0) {
                        // longValue is exact here because the range was checked just above.
                        return bigInt.longValue();
                    } else {
                        return handleStringWithQuotes(value, style);
                    }
                } catch (NumberFormatException e) {
                    return handleStringWithQuotes(value, style);
                }
            }
            // 处理null（空值、~、null）：记为文本"null"，CustomRepresenter按null写出
            else if (tag == Tag.NULL) {
                // The empty value, ~ and null all map to this one marker, so the dump writes each
                // of them back as null.
                return "null";
            }
            // 处理字符串，保留引号
            else {
                // Every other tag, such as a timestamp, comes back as a string instead of a date
                // object.
                return handleStringWithQuotes(value, style);
            }
        } else if (node instanceof MappingNode) {
            // LinkedHashMap keeps the source key order, so dumpYaml writes keys in the order they
            // were read.
            Map<String, Object> map = new LinkedHashMap<>();
            for (NodeTuple tuple : ((MappingNode) node).getValue()) {
                // Keys must be scalars; a mapping or sequence used as a key throws
                // ClassCastException, which the caller wraps. If a key appears twice, put keeps
                // its first position with the last value.
                String key = ((ScalarNode) tuple.getKeyNode()).getValue();
                map.put(key, buildValue(tuple.getValueNode()));
            }
            return map;
        } else if (node instanceof SequenceNode) {
            List<Object> list = new ArrayList<>();
            for (Node item : ((SequenceNode) node).getValue()) {
                list.add(buildValue(item));
            }
            return list;
        }

        // Any other node type is returned as its toString text.
        return node.toString();
    }

    // 辅助方法：处理带引号的字符串，根据样式保留引号
    private static String handleStringWithQuotes(String value, DumperOptions.ScalarStyle style) {
        // Only the two quoted styles are wrapped; plain, literal and folded scalars come back as
        // bare text, and CustomRepresenter relies on these outer quotes to pick the output style.
        if (style == DumperOptions.ScalarStyle.SINGLE_QUOTED) {
            return "'" + value + "'";
        } else if (style == DumperOptions.ScalarStyle.DOUBLE_QUOTED) {
            return "\"" + value + "\"";
        }
        return value;
    }

    // 方法2：将Map对象转换为YAML字符串
    public static String dumpYaml(Map<String, Object> data) {
        // Strings that carry quotes from parsing are written quoted, the "null" marker as null,
        // and all other scalars in plain style.
        return yamlDumper.dump(data);
    }


    // 读取YAML文件并解析为Map，尝试保留字符串引号
    public static Map<String, Object> readYamlWithQuotes(String filePath) {
        // IOException is rethrown unchecked; parse errors already arrive as RuntimeException from
        // parseYamlWithQuotes.
        try {
            // 读取YAML文件内容为字符串
            String yamlContent = FileUtils.readFileToString(new File(filePath), StandardCharsets.UTF_8);
            // 调用parseYamlWithQuotes解析内容
            return parseYamlWithQuotes(yamlContent);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // 读取YAML文件并解析为Map，尝试保留字符串引号
    public static Map<String, Object> readYamlWithQuotes(File file) {
        // Same as the path overload, but the caller supplies the File.
        try {
            // 读取YAML文件内容为字符串
            String yamlContent = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            // 调用parseYamlWithQuotes解析内容
            return parseYamlWithQuotes(yamlContent);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The stream is read to its end but not closed, so the caller keeps ownership of it; read
     * errors propagate as IOException.
     */
    public static Map<String, Object> readYamlWithQuotes(InputStream inputStream) throws IOException {
        String yamlContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        return parseYamlWithQuotes(yamlContent);
    }

    // 判断两个YAML字符串的所有字段键是否完全一致（支持嵌套结构）
// 基于 snakeyaml 实现，忽略顺序和值，仅校验键的层级结构
    public static boolean compareYamlKeys(String yaml1, String yaml2) {
        // A plain load is used here, so quote styles do not matter; only the mapping structure
        // counts. An empty document loads as null and yields an empty key set, so two empty
        // documents compare equal.
        try {
            Yaml yamlParser = new Yaml();

            // 解析两个YAML为Map
            Map<String, Object> map1 = (Map<String, Object>) yamlParser.load(yaml1);
            Map<String, Object> map2 = (Map<String, Object>) yamlParser.load(yaml2);

            // 递归提取所有字段的完整层级键
            Set<String> keys1 = extractAllKeys(map1);
            Set<String> keys2 = extractAllKeys(map2);


            // 比较键集合
            return Objects.equals(keys1, keys2);
        } catch (Exception e) {
            // Any parse or cast failure, such as a root that is a list, ends here with this fixed
            // message.
            throw new RuntimeException("YAML格式异常，无法比较键结构");
        }
    }

    /**
     * 递归收集Map中的所有完整键（层级用.分隔）
     * @param map 待遍历的Map
     * @param parentKey 父键（用于构建层级）
     * @param keys 收集所有键的集合
     */
    private static void collectKeys(Map<String, Object> map, String parentKey, Set<String> keys) {
        // A null or empty map adds nothing, so `a: {}` and an absent `a` produce the same key set.
        if (CollectionUtil.isEmpty(map)) {
            return;
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // 构建当前完整的层级键
            String currentKey = parentKey.isEmpty() ? entry.getKey() : parentKey + "." + entry.getKey();

            // Lists are leaves here, so two lists of different lengths or contents still count as
            // equal keys.
            if (entry.getValue() instanceof Map) {
                // 值是Map：递归收集子节点的键
                collectKeys((Map<String, Object>) entry.getValue(), currentKey, keys);
            } else if (entry.getValue() instanceof List) {
                // 值是List：将列表本身作为一个键（不展开列表元素）
                keys.add(currentKey);
            } else {
                // 值是基本类型：直接加入键
                keys.add(currentKey);
            }
        }
    }

    private static Set<String> extractAllKeys(Map<String, Object> map) {
        // A HashSet makes the comparison ignore both key order and duplicates.
        Set<String> keys = new HashSet<>();
        collectKeys(map, "", keys);
        return keys;
    }

    // 解析YAML字符串并扁平化，包含“.”的键记录到特殊键Map
    public static Map<String, Object> flattenYaml(String yamlContent, boolean preserveLists, Map<String, String> specialKeys) {
        // load constructs plain objects, so quote styles are not kept here; the document must be a
        // non-empty mapping, because a null result would make flattenMap throw on source.forEach.
        Map<String, Object> yamlMap = yamlDumper.load(yamlContent);
        // A null parentKey means top-level keys are used without a prefix.
        return flattenMap(yamlMap, null, preserveLists, specialKeys);
    }

    /**
     * Example: {db: {url: x}, hosts: [a, b]} with preserveLists false gives db.url=x, hosts[0]=a,
     * hosts[1]=b; with true, hosts keeps the whole list. A later entry with the same qualified key
     * replaces an earlier one.
     */
    public static Map<String, Object> flattenMap(Map<String, Object> source, String parentKey, boolean preserveLists, Map<String, String> specialKeys) {
        Map<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, value) -> {
            String qualifiedKey = parentKey != null ? parentKey + "." + key : key;

            // 0. 预处理键名，检测包含“.”则替换为“_”并记录特殊键
            if (key.contains(".")) {
                // Example: the key "log.level" under "app" becomes "app.log_level" and specialKeys
                // gets log_level -> log.level, so putNestedKey later does not split it.
                // specialKeys must be non-null whenever some key contains a dot, and two original
                // keys that share one replaced name share one entry, with the last one kept.
                String specialKey = key.replace(".", "_");
                // 往特殊键Map中添加信息
                specialKeys.put(specialKey, key);
                qualifiedKey = parentKey != null ? parentKey + "." + specialKey : specialKey;
            }

            // 1. 如果value是Map，放入递归flatten方法
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nestedMap = (Map<String, Object>) value;
                // An empty nested map adds no entries, so it does not survive flattening.
                result.putAll(flattenMap(nestedMap, qualifiedKey, preserveLists, specialKeys));
            }
            // 2. 如果value是List，根据preserveLists决定是否拆分，并在key上添加索引
            else if (value instanceof Iterable) {
                if (preserveLists) {
                    result.put(qualifiedKey, value);
                } else {
                    int index = 0;
                    for (Object element : (Iterable<?>) value) {
                        // Example: the second element of ports gets the key "ports[1]".
                        // putNestedKey splits only on dots, so on restore "ports[1]" becomes a
                        // literal map key, not a list index.
                        String arrayKey = qualifiedKey + "[" + index++ + "]";
                        // Only map elements are expanded further; an element that is itself a list
                        // is stored whole under its indexed key.
                        if (element instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> nestedMap = (Map<String, Object>) element;
                            result.putAll(flattenMap(nestedMap, arrayKey, preserveLists, specialKeys));
                        } else {
                            result.put(arrayKey, element);
                        }
                    }
                }
            }
            // 3. 除上述类型外，将值直接put到result map中（key为qualifiedKey）
            else {
                // Scalars and null values are stored as they are.
                result.put(qualifiedKey, value);
            }
        });
        return result;
    }

    public static Map<String, Object> restoreFlattenedMap(Map<String, Object> flattenedMap, Map<String, String> specialKeys) {
        // A null input gives a new empty map, not null.
        if (flattenedMap == null) {
            return new HashMap<>();
        }

        // Flat keys are nested in their iteration order, so a later key such as "a.b" replaces an
        // earlier non-map value stored under "a".
        Map<String, Object> restoredMap = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : flattenedMap.entrySet()) {
            String flatKey = entry.getKey();
            Object value = entry.getValue();

            // 按点分隔的扁平键递归地构建嵌套Map（特殊键此时仍为替换后的名字，不含点）
            putNestedKey(restoredMap, flatKey, value);
        }
        // 逐层将替换后的特殊键还原为原始键名
        return restoreNestedMap(restoredMap, specialKeys);
    }

    // 递归恢复嵌套Map中被替换过的特殊键名
    public static Map<String, Object> restoreNestedMap(Map<String, Object> nestedMap, Map<String,String> specialKeys) {
        // A null input gives a new empty map, not null.
        if (nestedMap == null) {
            return new HashMap<>();
        }
        // The copy keeps the same direction as specialKeys, from replaced name to original name.
        Map<String,String> reverseSpecialKeys = new HashMap<>();
        if (specialKeys != null) {
            for (Map.Entry<String, String> entry : specialKeys.entrySet()) {
                reverseSpecialKeys.put(entry.getKey(), entry.getValue());
            }
        }
        Map<String,Object> restoredMap = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : nestedMap.entrySet()) {
            String currentKey = entry.getKey();
            Object value = entry.getValue();
            // The lookup runs at every depth, so any key equal to a replaced name is renamed
            // wherever it appears, not only where it was first recorded.
            String originalKey = reverseSpecialKeys.get(currentKey);
            String keyToUse = (originalKey != null) ? originalKey : currentKey;

            // Lists are not entered, so maps inside list elements keep their current key names.
            if (value instanceof Map) {
                // 如果值是Map，递归构建嵌套Map
                restoredMap.put(keyToUse, restoreNestedMap((Map<String, Object>) value, specialKeys));
            } else {
                // 如果值不是Map，则将键值对直接添加到结果map中
                restoredMap.put(keyToUse, value);
            }
        }
        return restoredMap;
    }

    /**
     * 辅助方法：将Map<String, String>扁平化为单层级Map<String, String>
     * @param source 源Map
     * @param parentKey 父key
     * @return 扁平化后的Map
     */
    public static Map<String, String> flattenStringMap(Map<String, String> source, String parentKey) {
        // Only one level is flattened: each key gets the prefix, e.g. parentKey "db" and key "url"
        // give "db.url", and a null parentKey keeps the key as it is.
        Map<String, String> result = new LinkedHashMap<>();
        source.forEach((key, value) -> {
            String qualifiedKey = parentKey != null ? parentKey + "." + key : key;
            result.put(qualifiedKey, value);
        });
        return result;
    }

    /**
         * 读取YAML文件并扁平化为单层级Map
         * @param filePath YAML文件路径
         * @param preserveLists 是否保留集合原样
         * @param specialKeys 特殊键Map（用于记录替换过的键）
         * @return 扁平化后的Map<String, Object>
         * @throws IOException 当文件读取失败时抛出
         */
    public static Map<String, Object> flattenYamlFile(String filePath, boolean preserveLists, Map<String, String> specialKeys) throws IOException {
        // 读取文件内容并转为字符串
        String content = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);

        // 调用现有方法进行扁平化
        return flattenYaml(content, preserveLists, specialKeys);
    }

    // 合并配置
    public static void mergeConfig(Map<String, Object> originMap, Map<String, Object> configKeysMap, String keyPrefix) {
        // A null or empty configKeysMap leaves originMap unchanged; otherwise originMap and
        // keyPrefix must be non-null.
        if (CollectionUtil.isEmpty(configKeysMap)) {
            return;
        }

        for (String key : configKeysMap.keySet()) {
            Object value = configKeysMap.get(key);
            // The prefix is joined with no separator and is applied only at the top level, since
            // the recursive call passes ""; e.g. "spring." plus "port" gives the single literal
            // key "spring.port".
            String fullKey = keyPrefix.concat(key);

            // Example: origin {a: {x: 1, y: 2}} merged with {a: {y: 3}} gives {a: {x: 1, y: 3}};
            // lists and scalars replace the old value whole.
            if (value instanceof Map) {
                // 如果是嵌套Map，递归调用
                if (originMap.containsKey(fullKey) && originMap.get(fullKey) instanceof Map) {
                    mergeConfig((Map<String, Object>) originMap.get(fullKey), (Map<String, Object>) value, "");
                } else {
                    // The map from configKeysMap is inserted by reference, so later changes to it
                    // also show in originMap.
                    originMap.put(fullKey, value);
                }
            } else {
                // 如果不是Map，直接赋值，无论originMap中是否存在相同的key
                originMap.put(fullKey, value);
            }
        }
    }

    // 填充多层级Map  数据
    public static void putNestedKey(Map<String, Object> map, String key, Object value) {
        // A null map or a blank key makes this do nothing.
        if (map == null || StrUtil.isBlank(key)) {
            return;
        }

        List<String> keys = StrUtil.split(key, ".");
        Map<String, Object> currentMap = map;

        for (int i = 0; i < keys.size(); i++) {
            String currentKey = keys.get(i);

            if (i == keys.size() - 1) {
                currentMap.put(currentKey, value);
            } else {
                // A missing or non-map value on the path is replaced by a new map, e.g. {a: 1}
                // with putNestedKey("a.b", 2) becomes {a: {b: 2}} and the 1 is lost.
                if (!currentMap.containsKey(currentKey) || !(currentMap.get(currentKey) instanceof Map)) {
                    currentMap.put(currentKey, Maps.newLinkedHashMap());
                }
                currentMap = (Map<String, Object>) currentMap.get(currentKey);
            }
        }
    }

    // 获取多层级Map 数据
    public static Object getNestedValue(Map<String, Object> map, String key) {
        // Null is returned for a missing path, for a path that passes through a non-map value, and
        // for a stored null, so those three cases cannot be told apart.
        if (map == null || StrUtil.isBlank(key)) {
            return null;
        }

        String[] keys = StrUtil.split(key, ".").toArray(new String[0]);
        Object value = map;

        for (String k : keys) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<String, Object>) value).get(k);
            if (value == null) {
                return null;
            }
        }

        return value;
    }

    // 删除多层级Map 数据
    public static boolean removeNestedKey(Map<String, Object> map, String key) {
        // Returns true only when the last key existed and was removed.
        if (map == null || StrUtil.isBlank(key)) {
            return false;
        }

        List<String> keys = StrUtil.split(key, ".");
        int size = keys.size();
        if (size == 0) {
            return false;
        }

        // Both stacks are pushed in step, so popping yields each parent map with the key of its
        // child, deepest first.
        Deque<Map<String, Object>> pathMaps = new LinkedList<>();
        Deque<String> pathKeys = new LinkedList<>();
        Map<String, Object> currentMap = map;

        // 遍历到最后一级的父节点，并记录路径
        for (int i = 0; i < size - 1; i++) {
            String currentKey = keys.get(i);
            pathMaps.push(currentMap);
            pathKeys.push(currentKey);

            // Returning here leaves the map unchanged; the entries already pushed are simply
            // dropped.
            if (!currentMap.containsKey(currentKey) || !(currentMap.get(currentKey) instanceof Map)) {
                return false;
            }
            currentMap = (Map<String, Object>) currentMap.get(currentKey);
        }

        // 处理最后一级的键
        String lastKey = keys.get(size - 1);
        // containsKey is used, so a key mapped to null still counts as present and is removed.
        if (!currentMap.containsKey(lastKey)) {
            return false;
        }

        // 移除最后一级的键值对
        currentMap.remove(lastKey);

        // 检查并移除路径中所有变空的父级映射
        while (!pathMaps.isEmpty()) {
            // Example: removing "a.b.c" from {a: {b: {c: 1}}} empties b and then a, leaving {}; if
            // a had another key, the loop removes b and stops at a. Every map above the first
            // non-empty one is non-empty too, so the loop can stop there.
            Map<String, Object> parentMap = pathMaps.pop();
            String parentKey = pathKeys.pop();
            Object node = parentMap.get(parentKey);

            if (node instanceof Map && ((Map<?, ?>) node).isEmpty()) {
                parentMap.remove(parentKey);
            } else {
                break;
            }
        }

        return true;
    }

    //  入参为两个多层级Map ，返回一个新MAP，Key是第一个Map中不同于第二个Map的key
    public static  Map<String, Object> compareMapsKeyDiff(Map<String, Object> newMap, Map<String, Object> oldMap) {
        // Only keys are compared: keys that exist only in oldMap are ignored, and shared non-map
        // keys never count as different even when their values differ.
        Map<String, Object> diffMap = new LinkedHashMap<>();

        // A null newMap gives an empty result.
        if (newMap == null) {
            return diffMap;
        }
        // A null oldMap makes every key of newMap a difference.
        if (oldMap == null) {
            diffMap.putAll(newMap);
            return diffMap;
        }

        for (Map.Entry<String, Object> entry : newMap.entrySet()) {
            String key = entry.getKey();
            Object value1 = entry.getValue();

            if (!oldMap.containsKey(key)) {
                diffMap.put(key, value1);
            } else {
                Object value2 = oldMap.get(key);

                // 如果是嵌套的Map，且两个Map中的值类型相同，则递归比较
                if (value1 instanceof Map && value2 instanceof Map) {
                    Map<String, Object> nestedDiff = compareMapsKeyDiff((Map<String, Object>) value1, (Map<String, Object>) value2);
                    if (!nestedDiff.isEmpty()) {
                        // Empty sub-diffs are dropped, so only maps that really contain new keys
                        // appear in the result.
                        diffMap.put(key, nestedDiff);
                    }
                }
            }
        }

        return diffMap;
    }

    public static String cleanConfigString(String configStr) {
        // Null or blank input gives "" instead of null.
        if (configStr == null || configStr.trim().isEmpty()) {
            return "";
        }

        // 去除两端的引号
        String cleaned = configStr.trim();
        // The length check stops a lone quote from being stripped; mismatched ends such as "abc'
        // are left as they are.
        if (cleaned.length() > 1 && (cleaned.startsWith("\"") && cleaned.endsWith("\"") ||
                cleaned.startsWith("'") && cleaned.endsWith("'"))) {
            cleaned = cleaned.substring(1, cleaned.length() - 1);
        }

        // 处理转义字符
        cleaned = cleaned.replace("\\n", "\n")
                .replace("\\\"", "\"")
                .replace("\\\\", "\\");

        return cleaned;
    }


    // 示例用法
    public static void main(String[] args) {
        // map2 lacks b and c.y, so the diff holds exactly those two, as the printed output shows.
        Map<String, Object> map1 = new HashMap<>();
        map1.put("a", 1);
        map1.put("b", "hello");
        map1.put("c", new HashMap<String, Integer>() {{
            put("x", 100);
            put("y", 200);
        }});

        Map<String, Object> map2 = new HashMap<>();
        map2.put("a", 1);
        map2.put("c", new HashMap<String, Integer>() {{
            put("x", 100);
        }});

        Map<String, Object> diff = compareMapsKeyDiff(map1, map2);
        System.out.println(diff); // 输出: {b=hello, c={y=200}}
    }

}
