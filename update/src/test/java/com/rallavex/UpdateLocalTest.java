/*
 * Drives Update.main in config mode for bigmeta on a temp site built by Patch, whose
 * install_config sets mysql.host db1 and port 3306. It covers the install_config merge, the
 * replace/add/update/delete rules against local files, copying a patch app folder, the
 * confirmation prompts, and newKeys/updateKeys turning numeric text into numbers.
 */
package com.rallavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Update.main with write.type=config and write.app=bigmeta: install-config merge, local-files mode
 * and copy mode.
 */
class UpdateLocalTest {

    @TempDir
    Path dir;

    @Test
    void installConfigMergeAddsNewKeysAndOverridesUpdatedOnes() {
        Patch patch = new Patch(dir).write("patch/update", "any-metrics: 5.0 -> 5.1\n")
                .write("patch/install_config.yaml", "mysql:\n  host: other\n  user: root\nredis:\n  host: r1\n");
        Update.main(new String[0]);
        // Without install_config_update.yaml the site's file is left as it was.
        assertEquals("mysql:\n  host: db1\n  port: 3306\n", patch.read("install/install_config.yaml"));

        patch.write("patch/install_config_update.yaml", "mysql:\n  port: 3307\n");
        // With the update file present, keys found only in the patch's install_config are added
        // (mysql.user, redis.host). Keys in install_config_update.yaml override (port 3306 to
        // 3307), and other site values win over the patch (host stays db1).
        Update.main(new String[0]);
        Map<String, Object> merged = YamlHelper.loadAs(patch.read("install/install_config.yaml"), Map.class);
        assertEquals("db1", YamlHelper.getNestedValue(merged, "mysql.host"));
        assertEquals(3307, YamlHelper.getNestedValue(merged, "mysql.port"));
        assertEquals("root", YamlHelper.getNestedValue(merged, "mysql.user"));
        assertEquals("r1", YamlHelper.getNestedValue(merged, "redis.host"));
    }

    @Test
    void localFilesModeAppliesReplaceAddUpdateAndDelete() {
        Patch patch = new Patch(dir).write("patch/update", "bigmeta: 1.0 -> 1.1\nany-metrics: 5.0 -> 5.1\n")
                .write("local/bigmeta/application.yml", "server:\n  timeout: 30\ndb:\n  url: old\n  drop: me\n")
                .write("local/bigmeta/gone.yml", "a: 1\n")
                .write("patch/bigmeta.yaml", "replace:\n"
                        + "  - dataId: new.yml\n    config: \"host: ${env_resource.mysql.host}\\nb: 2\"\n"
                        + "add:\n  - dataId: application.yml\n    key: db.port\n    value: ${env_resource.mysql.port}\n"
                        + "update:\n  - dataId: application.yml\n    key: server.timeout\n    current: 30\n    update: 60\n"
                        + "delete:\n  - dataId: application.yml\n    key: db.drop\n  - dataId: gone.yml\n    key: '*'\n");
        Update.main(new String[0]);
        // update sets server.timeout from 30 to 60 since current matches, add puts db.port from
        // the placeholder as 3306, and delete removes db.drop, with key order kept.
        assertEquals("server:\n  timeout: 60\ndb:\n  url: old\n  port: 3306\n", patch.read("local/bigmeta/application.yml"));
        // replace writes its config text as the whole file, with the host placeholder filled.
        assertEquals("host: db1\nb: 2\n", patch.read("local/bigmeta/new.yml"));
        // key '*' deletes the whole file.
        assertFalse(dir.resolve("local/bigmeta/gone.yml").toFile().exists());
    }

    @Test
    void copyModeCopiesAppFoldersWithPlaceholdersAndStaticVersion() {
        Patch patch = new Patch(dir).write("patch/update", "bigmeta: 1.0 -> 1.1\n")
                .write("patch/bigmeta/application.yml", "static_version: old\nurl: jdbc://${env_resource.mysql.host}:${env_resource.mysql.port}\n");
        // No version in the update file, nor in Nacos or a local file: the patch's line stays.
        Update.main(new String[0]);
        assertEquals("static_version: old\nurl: jdbc://db1:3306\n", patch.read("local/bigmeta/application.yml"));
        dir.resolve("local/bigmeta/application.yml").toFile().delete();
        dir.resolve("local/bigmeta").toFile().delete();
        patch.write("patch/update", "bigmeta: 1.0 -> 1.1\nany-metrics: 5.0 -> 5.1\n");
        Update.main(new String[0]);
        assertTrue(dir.resolve("local/bigmeta").toFile().isDirectory());
        // With any-metrics: 5.0 -> 5.1 in the update file, the recreated folder's static_version
        // line takes 5.1.
        assertEquals("static_version: 5.1\nurl: jdbc://db1:3306\n", patch.read("local/bigmeta/application.yml"));
    }

    @Test
    void promptsAskBeforeUpdatingAMissingKeyAndBeforeDeleting() {
        Patch patch = new Patch(dir).write("patch/update", "bigmeta: 1.0 -> 1.1\nany-metrics: 5.0 -> 5.1\n")
                .write("local/bigmeta/application.yml", "db:\n  url: old\n  keep: me\n")
                .write("patch/bigmeta.yaml", "update:\n  - dataId: application.yml\n    key: server.timeout\n    current: 30\n    update: 60\n"
                        + "delete:\n  - dataId: application.yml\n    key: db.keep\n");
        Update.secondConfirm = true;
        // Answers are read in order: y lets update add server.timeout although its current value
        // 30 is absent, and n keeps db.keep.
        Patch.answer("y", "n");
        Update.main(new String[0]);
        assertEquals("db:\n  url: old\n  keep: me\nserver:\n  timeout: 60\n", patch.read("local/bigmeta/application.yml"));
    }

    @Test
    void numericTextKeepsItsValue() {
        Map<String, Object> config = Maps.newHashMap();
        config.put("ratio", 1);
        // 3000000000 exceeds int range, so it must become a Long; 7 must become a Long too, not an
        // Integer.
        List<Map<String, Object>> entries = Lists.newArrayList(entry("ratio", "1.5"), entry("big", "3000000000"), entry("count", "7"));
        Update.secondConfirm = false;
        Update.newKeys("a.yaml", entries, config, Maps.newHashMap(), Maps.newHashMap(), false);
        assertEquals(3000000000L, config.get("big"));
        assertEquals(7L, config.get("count"));
        // The update text 0.75 must replace the Integer 1 as the Double 0.75.
        entries.get(0).put("update", "0.75");
        Update.updateKeys("a.yaml", entries.subList(0, 1), Maps.newHashMap(), Maps.newHashMap(), Maps.newHashMap(), Maps.newHashMap(), config, false);
        assertEquals(0.75, config.get("ratio"));
    }

    /**
     * Builds one string entry that serves newKeys through value and updateKeys through current,
     * with update added later.
     */
    private static Map<String, Object> entry(String key, String value) {
        Map<String, Object> entry = Maps.newHashMap();
        entry.put("dataId", "a.yaml");
        entry.put("key", key);
        entry.put("value", value);
        entry.put("current", value);
        return entry;
    }
}
