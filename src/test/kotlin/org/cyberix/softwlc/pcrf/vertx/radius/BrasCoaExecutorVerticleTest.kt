/*
 * Drives the CoA executor verticle over the event bus in a fixed order, and the tests share what
 * start() seeds. start() seeds ESR nodes and their properties in the ems tree, registers a NAS and
 * a VRF in the Hazelcast maps, and starts a second NAS process on port 13800. Each test sends a
 * command to the verticle's address or to its ".local" address. It then checks the reply, the line
 * the receiving NAS printed, or rows in the coalog tables. Test 1 replaces coalog, test 4 swaps
 * and restores a NAS entry, and test 5 clears the printed lines, so the order matters.
 */
package org.cyberix.softwlc.pcrf.vertx.radius

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.pcrf.NasProcess
import org.cyberix.softwlc.pcrf.TestBus
import org.cyberix.softwlc.pcrf.TestBus.eventually
import org.cyberix.softwlc.pcrf.TestBus.request
import org.cyberix.softwlc.pcrf.TestDb
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class BrasCoaExecutorVerticleTest {
    private val address = "bras.coa.executor.verticle"
    /**
     * A getter, so each use reads TestBus.nas afresh.
     */
    private val nas get() = TestBus.nas
    private lateinit var vrfNas: NasProcess

    @BeforeAll
    fun start() {
        TestDb.exec("cyberix_pcrf", "DELETE FROM coalog")
        TestDb.exec("cyberix_ems", "DELETE FROM CYBERIX_MAIN_TREE", "DELETE FROM CYBERIX_OBJ_PROP",
                "INSERT INTO CYBERIX_MAIN_TREE (id, pid, etype, esubtype, ename) VALUES (10, 0, 'NODE', NULL, 'area'), " +
                        "(11, 10, 'ESR', 'BRAS', 'esr-bras'), (12, 10, 'ESR', 'ESR', 'esr-2'), (13, 10, 'ESR', 'ESR', 'esr-no-ip')",
                "INSERT INTO CYBERIX_OBJ_PROP (pid, ename, evalue) VALUES (10, 'Domain', 'area.root'), " +
                        "(11, 'TunnelIpAddr', '127.0.0.1'), (12, 'TunnelIpAddr', '127.0.0.3'), (12, 'Domain', 'own.root'), (13, 'EsrMode', 'bras')")
        // The port and secret match VrfValue "v2" below, so only a CoA routed through that VRF can
        // be acknowledged here.
        vrfNas = NasProcess(13800, "vrf-secret")
        TestBus.hazelcast.getMap<String, NasValue>("mysqlNas").put("127.0.0.3", NasValue("other-secret", false))
        TestBus.hazelcast.getMap<String, VrfValue>("vrf").put("v2", VrfValue(13800, "vrf-secret"))
        // Read only for whatever TestBus sets up when the property is accessed; the value is
        // discarded.
        TestBus.coaExecutor
    }

    /**
     * Each pair becomes a top-level field of the request. A later pair with the same key
     * overwrites an earlier one.
     */
    private fun coa(subCommand: String, vararg fields: Pair<String, Any>) = JsonObject()
            .put("command", "sendBrasCoa").put("subCommand", subCommand).apply { fields.forEach { (k, v) -> put(k, v) } }

    private fun coaLog(vararg fields: Pair<String, Any>) = request(address, JsonObject().put("command", "getCoaLog")
            .apply { fields.forEach { (k, v) -> put(k, v) } })

    @Test
    @Order(1)
    fun getCoaLogFiltersAndPagesTheLog() {
        // Rows 1002 and 1003 share nas_ip and node_id and differ only by day, so the filter tests
        // below can separate them by time. The args of 1001 are inserted with position 1 before
        // position 0.
        TestDb.exec("cyberix_pcrf", "DELETE FROM coalog",
                "INSERT INTO coalog (id, subCommand, nas_ip, node_id, code, queued_date) VALUES " +
                        "(1001, 'disconnect', '10.1.1.1', 'n1', 0, '2027-01-01 10:00:00'), " +
                        "(1002, 'domainUpdate', '10.1.1.2', 'n2', 0, '2027-01-02 10:00:00'), " +
                        "(1003, 'domainUpdate', '10.1.1.2', 'n2', 0, '2027-01-03 10:00:00')",
                "INSERT INTO coalog_args VALUES (1001, 1, 'a2'), (1001, 0, 'a1')",
                "INSERT INTO coalog_avpairs VALUES (1001, 'p1')", "INSERT INTO coalog_service_list VALUES (1001, 's1')")
        // Ids are compared as sets, so the assertions do not depend on the order of "data".
        fun ids(reply: JsonObject) = reply.getJsonArray("data").map { (it as JsonObject).getLong("_id") }.toSet()
        assertEquals(setOf(1001L, 1002L, 1003L), ids(coaLog()))
        // amount is the count of every matching row (3), while data holds at most limit rows after
        // skipping offset (2 here).
        val page = coaLog("limit" to 2, "offset" to 1)
        assertEquals(3, page.getInteger("amount"))
        assertEquals(2, page.getJsonArray("data").size())
        // The boundary falls at midnight before row 1002. A start filter keeps 1002 and 1003, and
        // a finish filter at the same instant keeps only 1001.
        assertEquals(setOf(1002L, 1003L), ids(coaLog("queued_start" to "2027-01-02T00:00:00Z")))
        assertEquals(setOf(1001L), ids(coaLog("queued_finish" to "2027-01-02T00:00:00Z")))
        assertEquals(setOf(1002L, 1003L), ids(coaLog("nas_ip" to "10.1.1.2")))
        assertEquals(setOf(1001L), ids(coaLog("subCommand" to "disconnect")))
        assertEquals(setOf(1002L, 1003L), ids(coaLog("node_id" to "n2")))
        // Filters are combined: node n2 with a start just before 1003 leaves only 1003.
        assertEquals(setOf(1003L), ids(coaLog("node_id" to "n2", "queued_start" to "2027-01-03T00:00:00Z")))
        val entry = coaLog("_id" to 1001).getJsonArray("data").getJsonObject(0)
        // args come back ordered by their position value, a1 then a2, despite the insertion order.
        assertEquals(JsonArray().add("a1").add("a2"), entry.getJsonArray("args"))
        assertEquals(JsonArray().add("p1"), entry.getJsonArray("avpair"))
        assertEquals(JsonArray().add("s1"), entry.getJsonArray("service_list"))
    }

    @Test
    @Order(2)
    fun personalCoaOfEachSubCommandReachesTheNasAndIsLogged() {
        // Maps each CoaCmd to an attribute fragment that the NAS's printed request must contain.
        val expected = mapOf(CoaCmd.servicesReauth to "subscriber:service-name=svc1", CoaCmd.filtersReauth to "Filter-Id=f1",
                CoaCmd.appsReauth to "subscriber:apps-id=app1", CoaCmd.dataTunnelCreate to "data-tunnel:ap-ip=10.0.0.5",
                CoaCmd.dataTunnelUpLocation to "data-tunnel:command=update-location", CoaCmd.domainUpdate to "domain:command=update",
                CoaCmd.disconnect to "Disconnect-Request", CoaCmd.activateService to "subscriber:command=activate-service",
                CoaCmd.deactivateService to "subscriber:command=deactivate-service",
                CoaCmd.sessionQuery to "subscriber:command=account-status-query", CoaCmd.accountLoggon to "User-Name=user1")
        // Fails as soon as a CoaCmd constant has no entry in the map, so every subcommand stays
        // covered.
        assertEquals(CoaCmd.values().toSet(), expected.keys)
        // Each command gets the same superset of fields. The session "s-<cmd>" keeps every NAS
        // line and log row distinct.
        expected.forEach { (cmd, attribute) ->
            val reply = request(address, coa(cmd.name, "nas_ip" to "127.0.0.1", "session" to "s-$cmd", "callingstationid" to "aa-bb",
                    "service_list" to JsonArray().add("svc1"), "service_name" to "svc1", "filter_id" to "f1", "apps_id" to "app1",
                    "ap_ip" to "10.0.0.5", "avpair" to JsonArray().add("ip:x=1"), "args" to JsonArray().add("user1")))
            assertEquals("success", reply.getString("key"), reply.encode())
            val line = nas.next()
            // "Vendor-9-1=" is how the NAS prints a vendor-specific subattribute. "-ACK" shows the
            // request authenticator matched the NAS secret.
            listOf(attribute, "Acct-Session-Id=s-$cmd", "Calling-Station-Id=aa-bb", "Vendor-9-1=ip:x=1", "-ACK").forEach {
                assertTrue(line.contains(it), "$cmd: $line")
            }
        }
        // The log row is written after the reply, so the test polls until the servicesReauth row
        // has code 0.
        eventually { TestDb.query("cyberix_pcrf", "SELECT code FROM coalog WHERE session='s-servicesReauth'") { it.getInt(1) } == listOf(0) }
        val entry = coaLog("subCommand" to "servicesReauth").getJsonArray("data").getJsonObject(0)
        assertEquals("127.0.0.1", entry.getString("nas_ip"))
        assertEquals(JsonArray().add("user1"), entry.getJsonArray("args"))
        assertEquals(JsonArray().add("ip:x=1"), entry.getJsonArray("avpair"))
        assertEquals(JsonArray().add("svc1"), entry.getJsonArray("service_list"))
        assertEquals("success", entry.getString("message_key"))
    }

    @Test
    @Order(3)
    fun personalCoaErrorPaths() {
        assertEquals(200, request(address, coa("disconnect")).getInteger("failureCode"))
        assertEquals(202, request(address, coa("bogus", "nas_ip" to "127.0.0.1")).getInteger("failureCode"))
        assertEquals(201, request(address, coa("disconnect", "nas_ip" to "127.0.0.9")).getInteger("failureCode"))
        assertEquals("vrfNotFound", request(address, coa("disconnect", "nas_ip" to "127.0.0.1", "vrf" to "none")).getString("key"))
    }

    @Test
    @Order(4)
    fun nasThatUsesVrfGetsTheVrfPortAndSecret() {
        val nases = TestBus.hazelcast.getMap<String, NasValue>("mysqlNas")
        // The entry is flagged true and given a wrong secret. Success then proves the executor
        // used the VRF port and secret rather than the NAS's own. finally restores the entry for
        // the later tests.
        nases.put("127.0.0.1", NasValue("wrong-secret", true))
        try {
            val reply = request(address, coa("sessionQuery", "nas_ip" to "127.0.0.1", "vrf" to "v2"))
            assertEquals("success", reply.getString("key"), reply.encode())
            assertTrue(vrfNas.next().contains("-> CoA-ACK"))
        } finally {
            nases.put("127.0.0.1", NasValue("nas-secret", false))
        }
    }

    @Test
    @Order(5)
    fun esrListIsLoadedWithDomainsAndBroadcastsReachIt() {
        // send() is fire-and-forget, so the test polls the local address until two ESRs are
        // listed.
        TestBus.vertx.eventBus().send(address, JsonObject().put("command", "reloadEsrList"))
        val local = "bras.coa.executor.verticle.local"
        eventually { request(local, JsonObject().put("command", "getEsrList")).getInteger("amount") == 2 }
        val esrs = request(local, JsonObject().put("command", "getEsrList")).getJsonArray("data")
                .associate { (it as JsonObject).getLong("id") to it }
        // Node 10 is a NODE and node 13 lacks a tunnel address, so only 11 and 12 are loaded.
        assertEquals(setOf(11L, 12L), esrs.keys)
        // ESR 11 has no Domain property and takes area.root from its parent. ESR 12 keeps
        // own.root.
        assertEquals("area.root", esrs[11L]!!.getString("domain"))
        assertEquals(true, esrs[11L]!!.getBoolean("isBras"))
        assertEquals("own.root", esrs[12L]!!.getString("domain"))
        // Clears earlier lines, so next() below reads the broadcast's request.
        nas.lines.clear()
        val esr = request(address, coa("domainUpdate", "coa_type" to "ESR"))
        assertEquals("coaProcessed", esr.getString("key"))
        // Type ESR targets both ESRs and reports one success out of two. Type BRAS targets only
        // ESR 11, the one marked isBras.
        assertTrue(esr.getString("message").contains("1 of 2"), esr.encode())
        val bras = request(address, coa("domainUpdate", "coa_type" to "BRAS"))
        assertTrue(bras.getString("message").contains("1 of 1"), bras.encode())
        assertTrue(nas.next().contains("CoA-Request"))
    }

    @Test
    @Order(6)
    fun vrfQueries() {
        val local = "bras.coa.executor.verticle.local"
        val vrf = request(local, JsonObject().put("command", "getVrf").put("name", "v2"))
        // The reply echoes the port and secret stored under "v2" in the Hazelcast vrf map.
        assertEquals(JsonObject().put("vrf", "v2").put("port", 13800).put("secret", "vrf-secret"), vrf.getJsonObject("data"))
        assertEquals("mandatoryParamNotFound", request(local, JsonObject().put("command", "getVrf")).getString("key"))
        assertEquals("vrfNotFound", request(local, JsonObject().put("command", "getVrf").put("name", "none")).getString("key"))
        val list = request(local, JsonObject().put("command", "getLruVrfList"))
        assertEquals(setOf("1", "v2"), list.getJsonArray("data").map { (it as JsonObject).getString("vrf") }.toSet())
    }

    @Test
    @Order(7)
    fun timerDeletesLogRowsOlderThanTheStorePeriod() {
        // Row 2001 is two days old and 2002 is new. The periodic cleanup must remove 2001 and keep
        // 2002.
        TestDb.exec("cyberix_pcrf", "INSERT INTO coalog (id, queued_date) VALUES (2001, NOW() - INTERVAL 2 DAY), (2002, NOW())")
        eventually { TestDb.query("cyberix_pcrf", "SELECT id FROM coalog WHERE id IN (2001, 2002)") { it.getLong(1) } == listOf(2002L) }
    }
}
