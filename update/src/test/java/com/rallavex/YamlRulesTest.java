/*
 * Checks the YAML rules that the config jobs depend on. NewYamlHelper parsing keeps quote marks as
 * part of string values and reads integers as Long, so dumping reproduces the source text.
 * Flattening joins nested keys with dots; a key that already holds a dot is stored under an
 * underscored name and recorded in specialKeys, which restoring uses to rebuild the original map.
 * YamlCommentUtils stores comments per app and dataId through buildStringComment, and addComment
 * puts them back into a dump for the same pair.
 */
package com.rallavex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The yaml rules the config jobs rest on: quote keeping, flattening with special keys, comments.
 */
class YamlRulesTest {

    @Test
    void parseAndDumpKeepQuotesAndTypes() {
        // The dump must equal this text exactly: single and double quotes, bare strings, numbers,
        // booleans and decimals all round-trip.
        String yaml = "a: 'x'\nb: \"y\"\nc: z\nd: 1\ne: true\nf: 1.5\n";
        Map<String, Object> map = NewYamlHelper.parseYamlWithQuotes(yaml);
        assertEquals("'x'", map.get("a"));
        assertEquals(1L, map.get("d"));
        assertEquals(yaml, NewYamlHelper.dumpYaml(map));
        // yes and on become true and off becomes false, while an empty value and ~ both dump as
        // null.
        assertEquals("g: true\nh: true\ni: false\n", NewYamlHelper.dumpYaml(NewYamlHelper.parseYamlWithQuotes("g: yes\nh: on\ni: off\n")));
        assertEquals("j: null\nk: null\n", NewYamlHelper.dumpYaml(NewYamlHelper.parseYamlWithQuotes("j:\nk: ~\n")));
    }

    @Test
    void flattenAndRestoreKeepDottedKeyWhole() {
        Map<String, String> specialKeys = Maps.newHashMap();
        Map<String, Object> config = NewYamlHelper.parseYamlWithQuotes(
                "logging:\n  level:\n    com.rallavex: debug\n    root: info\nhosts:\n- a\n- b\n");
        // Lists such as hosts stay whole as one value instead of being split per index.
        Map<String, Object> flat = NewYamlHelper.flattenMap(config, null, true, specialKeys);
        assertEquals("debug", flat.get("logging.level.com_rallavex"));
        assertEquals(Arrays.asList("a", "b"), flat.get("hosts"));
        // com.rallavex would clash with the dot separator, so it is stored as com_rallavex and
        // mapped back here.
        assertEquals("com.rallavex", specialKeys.get("com_rallavex"));
        assertEquals(config, NewYamlHelper.restoreFlattenedMap(flat, specialKeys));
    }

    @Test
    void commentGoesBackAboveItsKeyOnceAfterDump() {
        String config = "# the server\nserver:\n  # seconds\n  timeout: 30\n  port: 80\n";
        // Collected twice for the same app and dataId, as when a dataId was read but not republished.
        YamlCommentUtils.buildStringComment(YamlCommentUtils.formatConfig(config), "app", "a.yaml");
        YamlCommentUtils.buildStringComment(YamlCommentUtils.formatConfig(config), "app", "a.yaml");
        Map<String, Object> map = NewYamlHelper.parseYamlWithQuotes(config);
        NewYamlHelper.putNestedKey(map, "server.timeout", 60);
        Map<String, String> renamed = Maps.newHashMap();
        // Tells addComment that the line "timeout: 30" now reads "timeout: 60", so the "# seconds"
        // comment still finds its key.
        renamed.put("timeout: 30", "timeout: 60");
        String dumped = YamlCommentUtils.addComment(renamed, NewYamlHelper.dumpYaml(map), "app", "a.yaml");
        // The comment appears once even though it was collected twice.
        assertEquals("# the server\r\nserver:\n  # seconds\r\n  timeout: 60\n  port: 80\n", dumped);

        // A comment above the third of three equal key lines stays there, once.
        config = "a:\n  x: 1\nb:\n  x: 1\nc:\n  # third\n  x: 1\n";
        YamlCommentUtils.buildStringComment(YamlCommentUtils.formatConfig(config), "app", "b.yaml");
        // Nothing changed, so the renamed map is empty; the comment must attach to the third "x:
        // 1" and not to the first.
        dumped = YamlCommentUtils.addComment(Maps.newHashMap(), NewYamlHelper.dumpYaml(NewYamlHelper.parseYamlWithQuotes(config)), "app", "b.yaml");
        assertEquals("a:\n  x: 1\nb:\n  x: 1\nc:\n  # third\r\n  x: 1\n", dumped);
    }
}
