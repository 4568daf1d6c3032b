/*
 * Captures the '#' comment blocks of a YAML-style text and later writes them back into regenerated
 * text. Each run of comment lines is tied to the non-comment line that follows it (its key) and to
 * how many times that key appeared before, and the result is stored as Comment entries in the
 * static commentMap. addComment looks up the same app and dataId, replaces the chosen occurrence
 * of each key with comment block plus key through replacePosition and replaceSecond, then removes
 * the entry, so a build call must come before the matching addComment. formatConfig strips blank
 * lines.
 */
package com.rallavex;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class YamlCommentUtils {
    /**
     * Shared by all callers and keyed by the concatenated identifiers. buildStringComment starts its
     * entry afresh; entries accumulate until addComment consumes them.
     */
    private volatile static Map<String, List<Comment>>  commentMap  = Maps.newHashMap();
    private static final String                         COMMENT_SIGN = "#";
    private static final Integer                        ONE         = 1;
    /**
     * Appended to a comment line that has no line terminator left after splitting, so each stored
     * comment sits on its own line above the key.
     */
    private static final String                         ENTER       = "\r\n";
    /**
     * Matches the UTF-8 bytes made in formatConfig, so decoding returns the same text.
     */
    private static final String                         CHARSET     = "UTF-8";

    /**
     * 从配置内容中提取注释
     */
    public static void buildStringComment(String config, String app, String dataId) {
        Map<String, Integer> keyCountMap = Maps.newHashMap();
        // Clearing first means rerunning on a new config does not add its comments to the old
        // ones.
        commentMap.remove(app.concat(dataId));
        List<String> lines = StrUtil.split(config, "\n");
        String tempLine = "";
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String tempStr = line.trim();
            if (tempStr.startsWith(COMMENT_SIGN)) {
                // The raw line, not the trimmed one, is kept so the comment keeps its indentation
                // when reinserted.
                tempLine = tempLine.concat(lines.get(i));
                if (!line.endsWith("\r") && !line.endsWith("\n")) {
                    tempLine = tempLine + ENTER;
                }
                // A block is stored only when a following non-comment line exists; comment lines
                // at the very end of the config are never stored.
                if (i + 1 < lines.size() && !lines.get(i + 1).trim().startsWith(COMMENT_SIGN)) {
                    String nextLine = lines.get(i + 1);
                    // Keeps the text before any inline '#', trims only trailing whitespace and
                    // keeps the indentation, since the leading '#' protects it from trim: "  port:
                    // 80 # x" gives "  port: 80".
                    String key = (COMMENT_SIGN + StringUtils.substringBefore(nextLine, COMMENT_SIGN)).trim().substring(1);
                    Comment comment = new Comment();
                    comment.setKey(key);
                    comment.setReplaceKey(tempLine + key);
                    // Counts only earlier lines: with no earlier match sort is 0, with one earlier
                    // match it is 2, which replacePosition reads as the second occurrence.
                    comment.setSort(keyCountMap.get(key) == null ? 0 : keyCountMap.get(key) + 1);
                    // isEmpty covers both a missing and an empty list, so the list is created on
                    // first use.
                    if (CollectionUtil.isEmpty(commentMap.get(app.concat(dataId)))) {
                        List<Comment> comments = Lists.newArrayList();
                        commentMap.put(app.concat(dataId), comments);
                        comments.add(comment);
                    } else {
                        commentMap.get(app.concat(dataId)).add(comment);
                    }
                    tempLine = "";
                }
            } else if (!tempStr.contains(COMMENT_SIGN)) {
                // Uses the same normalization as the key above, so counts and keys compare equal;
                // only lines with no '#' at all are counted, blank ones included.
                String key = (COMMENT_SIGN + line).trim().substring(1);
                keyCountMap.merge(key, ONE, Integer::sum);
            }
        }
    }

    /**
     * 从配置内容中提取注释
     */
    public static void buildLineComment(String config, String branch, String app, String dataId) {
        Map<String, Integer> keyCountMap = Maps.newHashMap();
        List<String> lines = StrUtil.split(config, "\n");
        String tempLine = "";
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String tempStr = line.trim();
            if (tempStr.startsWith(COMMENT_SIGN)) {
                tempLine = tempLine.concat(lines.get(i));
                if (!line.endsWith("\r") && !line.endsWith("\n")) {
                    tempLine = tempLine + ENTER;
                }
                if (i + 1 < lines.size() && !lines.get(i + 1).trim().startsWith(COMMENT_SIGN)) {
                    String nextLine = lines.get(i + 1);
                    String key = (COMMENT_SIGN + StringUtils.substringBefore(nextLine, COMMENT_SIGN)).trim().substring(1);
                    Comment comment = new Comment();
                    comment.setKey(key);
                    comment.setReplaceKey(tempLine + key);
                    // keyCountMap is never filled in this method, so sort is always 0 and each
                    // comment targets the first occurrence of its key.
                    comment.setSort(keyCountMap.get(key) == null ? 0 : keyCountMap.get(key) + 1);
                    if (CollectionUtil.isEmpty(commentMap.get(branch.concat(app).concat(dataId)))) {
                        List<Comment> comments = Lists.newArrayList();
                        commentMap.put(branch.concat(app).concat(dataId), comments);
                        comments.add(comment);
                    } else {
                        commentMap.get(branch.concat(app).concat(dataId)).add(comment);
                    }
                    tempLine = "";
                }
            }
        }
    }

    public static String addComment(String content, String app, String dataId) {
        List<Comment> commentList = commentMap.get(app.concat(dataId));
        if (CollectionUtil.isEmpty(commentList)) {
            return content;
        }
        // List order is scan order; each replacement keeps the key text in place, so occurrence
        // numbers of later comments still count it.
        for (Comment comment : commentList) {
            content = replacePosition(content, comment.getKey(), comment.getReplaceKey(), comment.getSort());
        }
        // Removing the entry makes a second call return content unchanged.
        commentMap.remove(app.concat(dataId));
        return content;
    }

    public static String addComment(Map<String, String> commentKeysMap, String content, String app, String dataId) {
        List<Comment> commentList = commentMap.get(app.concat(dataId));
        if (CollectionUtil.isEmpty(commentList)) {
            return content;
        }
        for (Comment comment : commentList) {
            String key = comment.getKey();
            String replaceKey = comment.getReplaceKey();
            // Renames a key before insertion: with a mapping "name: a" to "name: b", key "  name:
            // a" becomes "  name: b", and every "name: a" inside the comment block is rewritten
            // too.
            if (commentKeysMap.containsKey(key.trim())) {
                replaceKey = replaceKey.replace(key.trim(), commentKeysMap.get(key.trim()));
                key = key.replace(key.trim(), commentKeysMap.get(key.trim()));
            }
            content = replacePosition(content, key, replaceKey, comment.getSort());
        }
        commentMap.remove(app.concat(dataId));
        return content;
    }

    /**
     * 针对key 出现多次的情况 寻找出现第几次出现的key进行替换
     */
    public static String replacePosition(String str, String target, String replacement, int position) {
        if (str == null || target == null || replacement == null) { throw new NullPointerException(); }
        // Sort values 0 and 1 both mean the first occurrence.
        if (position < 2) {
            try {
                return StringUtils.replaceOnce(str, target, replacement);
            } catch (Exception e) {
                return str;
            }
        }
        String result = str;
        // Runs replaceSecond once on the text from occurrence position-1 on, so occurrence number
        // position is replaced; with fewer occurrences the text is left as it was.
        int start = StringUtils.ordinalIndexOf(str, target, position - 1);
        try {
            // For "a,b,a,c,a", target "a", position 3: start is the index of the second "a" (4),
            // and replaceSecond on "a,c,a" replaces its second "a", the third overall.
            result = str.substring(0, start) + replaceSecond(str.substring(start), target, replacement);
        } catch (Exception e) {}
        return result;
    }

    public static String replaceSecond(String str, String target, String replacement) {
        if (str == null || target == null || replacement == null) { throw new NullPointerException(); }
        // The second search starts after the end of the first match, so overlapping matches are
        // not counted.
        int index = str.indexOf(target);
        if (index == -1) {
            throw new RuntimeException("Not Found.");
        }
        index = str.indexOf(target, index + target.length());
        if (index == -1) {
            throw new RuntimeException("Not Found.");
        }
        String str1 = str.substring(0, index);
        String str2 = str.substring(index);
        // The tail begins at the second match, so replaceOnce hits exactly that one.
        str2 = StringUtils.replaceOnce(str2, target, replacement);
        return str1 + str2;
    }

    /**
     * 去掉配置内容中的空行
     */
    public static String formatConfig(String config) {
        InputStream is = new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8));
        BufferedReader br = null;
        StringBuilder stringBuilder = new StringBuilder();
        String tmp;
        try {
            br = new BufferedReader(new InputStreamReader(is, CHARSET));
            // readLine drops "\n" and "\r\n", so kept lines all end with "\n"; empty input yields
            // an empty string.
            while ((tmp = br.readLine()) != null) {
                if (StrUtil.isNotBlank(tmp)) {
                    stringBuilder.append(tmp + "\n");
                }
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Sort holds an occurrence number: 0 or 1 picks the first match of key, n picks the n-th.
     */
    static class Comment {
        /**
         * key
         */
        private String  key;
        /**
         * 注释 + key
         */
        private String  replaceKey;
        /**
         * 每个注释的排序
         */
        private Integer sort;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getReplaceKey() {
            return replaceKey;
        }

        public void setReplaceKey(String replaceKey) {
            this.replaceKey = replaceKey;
        }

        public Integer getSort() {
            return sort;
        }

        public void setSort(Integer sort) {
            this.sort = sort;
        }
    }
}
