/*
 * Runs Update.main end to end against a Nacos config server stub that is started once for the
 * class and listens on Patch.stubPort. Each test publishes YAML configs into its own namespace,
 * writes patch files into a fresh temp directory through Patch, and points Update's static server,
 * port and namespace fields at the stub. It then runs main and reads the groups back to check the
 * patched contents. The separate namespaces, site1 and site2, keep the two tests' configs apart on
 * the shared stub.
 */
package com.rallavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.stubs.NacosConfigServerStub;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Update.main's Nacos branch and static-version step, against the Nacos stand-in.
 */
class UpdateNacosTest {

    /**
     * Shared by every test; it is created before the first test and stopped after the last.
     */
    static NacosConfigServerStub stub;

    /**
     * JUnit gives each test a new directory, so patch files from one test never reach the other.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startStub() throws IOException {
        stub = Patch.startStandIn();
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    /**
     * Update's connection fields are static, so this must run before each Update.main call, or
     * main would use the previous test's namespace.
     */
    private Patch patch(String namespace) {
        Patch patch = new Patch(dir);
        Update.nacosServer = "localhost";
        Update.nacosPort = Patch.stubPort;
        Update.namespace = namespace;
        return patch;
    }

    /**
     * Publishes with the fixed credentials nacos/nacos, the same ones query and namespaceExists
     * use.
     */
    private static void publish(String namespace, String group, String dataId, String content) {
        NacosUtils.publishNacosConfigV2("localhost", namespace, "nacos", "nacos", group, dataId, content, Patch.stubPort);
    }

    private static Map<String, String> query(String namespace, String group) {
        return NacosUtils.queryNacosConfig("localhost", namespace, group, "nacos", "nacos", Patch.stubPort);
    }

    @Test
    void nacosBranchPatchesGroupAndStaticVersionStepRuns() {
        // Seeds comment lines, nested keys, a key to delete and a whole dataId to delete, so every
        // section of dws.yaml has something to act on.
        publish("site1", "dws", "service.yaml", "# server settings\nserver:\n  # seconds\n  timeout: 30\n  port: 80\ndb:\n  drop: me\n");
        publish("site1", "dws", "other.yaml", "x: 1\ny: ${x} # inline\n");
        publish("site1", "dws", "old.yaml", "gone: true\n");
        publish("site1", "anymetrics", "common.yaml", "# front end\nname: fe\nstatic_version: 5.0\n");
        publish("site1", "dwstardis", "common.yaml", "static_version: 5.0\n");
        patch("site1").write("patch/update", "dws: 1.0 -> 1.1\nanymetrics: 5.0 -> 5.1\nany-metrics: 5.0 -> 5.1\n")
                .write("patch/dws.yaml", "replace:\n  - dataId: new.yaml\n    config: \"host: ${env_resource.mysql.host}\"\n"
                        + "add:\n  - dataId: service.yaml\n    key: server.host\n    value: ${env_resource.mysql.host}\n"
                        + "  - dataId: service.yaml\n    key: server.port\n    value: 81\n"
                        + "update:\n  - dataId: service.yaml\n    key: server.timeout\n    current: 30\n    update: 60\n"
                        + "delete:\n  - dataId: service.yaml\n    key: db.drop\n  - dataId: old.yaml\n    key: '*'\n")
                .write("patch/anymetrics.yaml", "add:\n  - dataId: other.yaml\n    key: k\n    value: v\n");
        Update.secondConfirm = true;
        // update server.timeout: y, delete db.drop: n, delete old.yaml: y
        Patch.answer("y", "n", "y");
        Update.main(new String[0]);

        assertTrue(NacosUtils.namespaceExists("localhost", "site1", "nacos", "nacos", Patch.stubPort));
        Map<String, String> dws = query("site1", "dws");
        assertEquals("host: db1", dws.get("new.yaml"));
        // The timeout becomes 60 because the prompt was answered y, and the host is added with its
        // placeholder resolved to db1. The port stays 80 even though the patch adds 81, and
        // db.drop stays because its prompt was answered n. Comment lines come back ending in \r\n.
        assertEquals("# server settings\r\nserver:\n  # seconds\r\n  timeout: 60\n  port: 80\n  host: db1\ndb:\n  drop: me\n", dws.get("service.yaml"));
        // The ${x} placeholder and the inline comment in dws's other.yaml survive unchanged.
        assertEquals("x: 1\ny: ${x} # inline\n", dws.get("other.yaml"));
        assertNull(dws.get("old.yaml"));
        // The deleted old.yaml is kept in a backup group named from the group and its old version,
        // 1.0.
        assertEquals("gone: true\n", query("site1", "dws_1.0_bak").get("old.yaml"));
        // static_version is raised to the new version and written quoted, in both anymetrics and
        // dwstardis.
        assertEquals("# front end\r\nname: fe\nstatic_version: '5.1'\n", query("site1", "anymetrics").get("common.yaml"));
        assertEquals("static_version: '5.1'\n", query("site1", "dwstardis").get("common.yaml"));
    }

    @Test
    void missingStaticVersionFallsBackToLocalFile() {
        publish("site2", "anymetrics", "common.yaml", "other: a\n");
        patch("site2").write("patch/update", "dws: 1.0 -> 1.1\n").write("local/bigmeta/application.yml", "static_version: 7.7\n");
        Update.main(new String[0]);
        // The site2 config has no static_version, so 7.7 from local/bigmeta/application.yml is
        // appended, quoted.
        assertEquals("other: a\nstatic_version: '7.7'\n", query("site2", "anymetrics").get("common.yaml"));
    }
}
