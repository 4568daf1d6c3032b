/*
 * Substitutes ${key} placeholders in one regex pass over the text and keeps unknown ones;
 * YamlHelper reuses the same pattern to find keys.
 */
package com.rallavex;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 占位符替换工具，${key} 替换为 values 中对应的值
 */
public class PropertyPlaceholderHelper {

    public static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * key不在values中的占位符保持原样，便于调用方用不同的map多次替换
     */
    public static String replacePlaceholders(String text, Map<String, Object> values) {
        if (text == null || values == null) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            String replacement = values.containsKey(key) ? String.valueOf(values.get(key)) : matcher.group();
            // quoteReplacement keeps $ and backslash in values literal; otherwise a value such as
            // a$1 would be read as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
