/*
 * Runs NacosUtils against one in-memory Nacos server, started once for the class on a free port
 * and stopped after all tests. It pairs the gRPC client calls and the HTTP V2 calls with reads
 * through the search API. Each test uses its own namespace, ns1 or ns3, so the shared server state
 * does not clash.
 */
package com.rallavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.rallavex.stubs.NacosConfigServerStub;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NacosUtils as a library, against the Nacos stand-in started on a free port.
 */
class NacosTest {

    static NacosConfigServerStub stub;
    static String port;

    @BeforeAll
    static void startStub() throws IOException {
        // startStandIn sets Patch.stubPort only once the server has started, so the port is read
        // after it returns.
        stub = Patch.startStandIn();
        port = Patch.stubPort;
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    @Test
    void clientApiPairPublishesAndDeletesOverGrpc() {
        NacosUtils.createNamespace("localhost", "ns1", "nacos", "nacos", port);
        assertTrue(NacosUtils.namespaceExists("localhost", "ns1", "nacos", "nacos", port));
        assertFalse(NacosUtils.namespaceExists("localhost", "ns2", "nacos", "nacos", port));
        NacosUtils.publishNacosConfig("localhost", "ns1", "nacos", "nacos", "g1", "a.yaml", "a: 1", port);
        assertEquals("a: 1", NacosUtils.queryNacosConfig("localhost", "ns1", "g1", "nacos", "nacos", port).get("a.yaml"));
        NacosUtils.deleteNacosConfig("localhost", "ns1", "nacos", "nacos", "g1", "a.yaml", port);
        // With the group's only config deleted, the query must give null, not an empty map.
        assertNull(NacosUtils.queryNacosConfig("localhost", "ns1", "g1", "nacos", "nacos", port));
        // A wrong password must surface as a RuntimeException, not pass silently.
        assertThrows(RuntimeException.class, () -> NacosUtils.publishNacosConfig("localhost", "ns1", "nacos", "wrong", "g1", "a.yaml", "a: 1", port));
        // A refused creation is an error, not a namespace that seems made.
        assertThrows(RuntimeException.class, () -> NacosUtils.createNamespace("localhost", "ns5", "nacos", "wrong", port));
    }

    @Test
    void httpPairWritesWithTypeAndDeletes() {
        // ns3 is never created; the server stores configs under any tenant, so the HTTP publish
        // still succeeds.
        NacosUtils.publishNacosConfigV2("localhost", "ns3", "nacos", "nacos", "g2", "b.v1.json", "{}", port);
        NacosUtils.publishNacosConfigV2("localhost", "ns3", "nacos", "nacos", "g2", "c.yml", "c: 1", port);
        Map<String, String> configs = NacosUtils.queryNacosConfig("localhost", "ns3", "g2", "nacos", "nacos", port);
        assertEquals("{}", configs.get("b.v1.json"));
        // b.v1.json must be stored with type json, not v1.
        assertEquals("json", typeOf("ns3", "g2", "b.v1.json"));
        NacosUtils.deleteNacosConfigV2("localhost", "ns3", "nacos", "nacos", "g2", "b.v1.json", port);
        // Deleting one of the two dataIds must leave exactly c.yml in the group.
        assertEquals("c.yml", String.join(",", NacosUtils.queryNacosConfig("localhost", "ns3", "g2", "nacos", "nacos", port).keySet()));
        assertThrows(RuntimeException.class, () -> NacosUtils.queryNacosConfig("localhost", "ns3", "g2", "nacos", "wrong", port));
        // The login goes to the same address as the client: a port in the server address, none given.
        assertEquals("c: 1", NacosUtils.queryNacosConfig("localhost:" + port, "ns3", "g2", "nacos", "nacos", "").get("c.yml"));
    }

    /** The type the stand-in stored, read over its HTTP API. */
    static String typeOf(String tenant, String group, String dataId) {
        String base = "http://localhost:" + port + "/nacos/v1";
        Map<String, Object> form = Maps.newHashMap();
        form.put("username", "nacos");
        form.put("password", "nacos");
        // Logs in with form fields, then searches with search=accurate and the token as a query
        // parameter. The server matches tenant, group and dataId exactly, and the type of the
        // first page item is returned.
        String token = JSONObject.parseObject(HttpUtil.post(base + "/auth/users/login", form)).getString("accessToken");
        String page = HttpUtil.get(base + "/cs/configs?search=accurate&tenant=" + tenant + "&group=" + group + "&dataId=" + dataId + "&accessToken=" + token);
        return JSONObject.parseObject(page).getJSONArray("pageItems").getJSONObject(0).getString("type");
    }
}
