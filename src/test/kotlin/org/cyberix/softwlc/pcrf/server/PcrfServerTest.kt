/*
 * Exercises the server end to end: a second clustered Vert.x reaches its verticles and the NAS; a
 * broken database URL stops it with exit code 1; and the NAS and SSID loaders read rows by key.
 * Each test seeds its tables with deletes and inserts first. The first test closes both Vert.x
 * instances and waits until no Hazelcast member is left.
 */
package org.cyberix.softwlc.pcrf.server

import com.hazelcast.core.Hazelcast
import io.vertx.core.Vertx
import io.vertx.core.VertxOptions
import io.vertx.core.json.JsonObject
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager
import org.cyberix.softwlc.hazelcast.mysql.NasMapLoader
import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.pcrf.NasProcess
import org.cyberix.softwlc.pcrf.TestBus.eventually
import org.cyberix.softwlc.pcrf.TestBus.request
import org.cyberix.softwlc.pcrf.TestDb
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidMapLoader
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Runs first, while this JVM has no other Hazelcast member.
 */
@Order(1)
class PcrfServerTest {

    @Test
    fun startedServerAnswersAnotherMemberAndReachesTheNas() {
        // The nas row's secret differs from the one the NAS process starts with; the vrf row
        // carries the matching secret and the process's port.
        TestDb.exec("radius", "DELETE FROM nas", "INSERT INTO nas VALUES ('127.0.0.1', 'wrong-secret', 1)")
        TestDb.exec("cyberix_pcrf", "DELETE FROM vrf", "INSERT INTO vrf VALUES ('1', 13801, 'start-secret')",
                "DELETE FROM shapers", "INSERT INTO shapers (id, ap_domain, up_rate, down_rate) VALUES (1, 'shop.city', 1000, 2000)")
        // ESR 21 has no Domain property of its own, so the shop.city asserted for it can only come
        // from its parent node 20.
        TestDb.exec("cyberix_ems", "DELETE FROM CYBERIX_MAIN_TREE", "DELETE FROM CYBERIX_OBJ_PROP",
                "INSERT INTO CYBERIX_MAIN_TREE (id, pid, etype, esubtype, ename) VALUES (20, 0, 'NODE', NULL, 'shop'), (21, 20, 'ESR', 'BRAS', 'esr-shop')",
                "INSERT INTO CYBERIX_OBJ_PROP (pid, ename, evalue) VALUES (20, 'Domain', 'shop.city'), (21, 'TunnelIpAddr', '127.0.0.1'), (21, 'EsrMode', 'bras')")
        val nas = NasProcess(13801, "start-secret")
        val server = PcrfServer()
        // Until the server is up, reading its deployments may throw, which counts as not yet.
        eventually(60000) { runCatching { server.vertx.deploymentIDs().size == 2 }.getOrDefault(false) }
        val started = CompletableFuture<Vertx>()
        // The clustered member joins through Hazelcast, so its requests cross the cluster.
        Vertx.clusteredVertx(VertxOptions().setClusterManager(HazelcastClusterManager())) { started.complete(it.result()) }
        val member = started.get(60, TimeUnit.SECONDS)
        try {
            val esrs = request("bras.coa.executor.verticle.local", JsonObject().put("command", "getEsrList"), member)
            assertEquals("shop.city", esrs.getJsonArray("data").getJsonObject(0).getString("domain"), esrs.encode())
            assertEquals("success", request("bras.coa.executor.verticle", JsonObject().put("command", "getCoaLog"), member).getString("key"))
            val coa = request("bras.coa.executor.verticle", JsonObject().put("command", "sendBrasCoa")
                    .put("subCommand", "sessionQuery").put("nas_ip", "127.0.0.1").put("session", "start-1"), member)
            assertEquals("success", coa.getString("key"), coa.encode())
            // The NAS prints each request it receives; the session id sent must appear in it.
            assertTrue(nas.next().contains("Acct-Session-Id=start-1"))
            // shaperChanged must reach the NAS as a CoA whose avpairs hold the shop.city shaper.
            assertEquals("success", request("shaper.verticle.json", JsonObject().put("command", "shaperChanged")
                    .put("ap_domain", "shop.city"), member).getString("key"))
            assertTrue(nas.next().contains("qos:domain=shop.city"))
            // Each of these caches must have registered at least one meter tagged with its name.
            listOf("mysqlNas", "vrf", "mysqlSsid").forEach { map ->
                assertTrue(PcrfMeterRegistries.get().meters.any { it.id.getTag("cache") == map }, map)
            }
        } finally {
            listOf(member, server.vertx.delegate).forEach { vertx ->
                CompletableFuture<Any>().also { closed -> vertx.close { closed.complete(it) } }.get(60, TimeUnit.SECONDS)
            }
            // Waiting until no member is left keeps the next tests from joining this cluster.
            eventually { Hazelcast.getAllHazelcastInstances().isEmpty() }
        }
    }

    @Test
    fun startWithAMissingDatabaseLogsTheCheckAndStops() {
        // A copy of the shipped configuration, with only the auth-service database URL changed.
        val config = File.createTempFile("pcrf", ".json").apply { deleteOnExit() }
        val shipped = JsonObject(PcrfServer::class.java.getResource("/pcrf.json")!!.readText())
        shipped.getJsonObject("sql.auth.service").put("url", "jdbc:mariadb://localhost:3306/no_such_database")
        config.writeText(shipped.encode())
        val process = ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dpcrf.config=$config",
                "org.cyberix.softwlc.pcrf.server.PcrfServerKt").redirectErrorStream(true).start()
        // The output is read in the background, so a full pipe cannot block the process before it
        // exits.
        val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
        // waitFor returns false if the process is still running after 120 seconds.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not stop")
        assertEquals(1, process.exitValue())
        listOf("Not connection to auth-service-db", "Check connection failed").forEach {
            assertTrue(output.get().contains(it), it)
        }
    }

    @Test
    fun loadersReadTheirRecordsByKey() {
        TestDb.exec("radius", "DELETE FROM nas", "INSERT INTO nas VALUES ('10.0.0.1', 's1', 1), ('10.0.0.2', 's2', 0)")
        val nases = NasMapLoader()
        // Column values 1 and 0 become true and false in the NasValue; an unknown key gives null.
        assertEquals(NasValue("s1", true), nases.load("10.0.0.1"))
        assertNull(nases.load("10.0.0.3"))
        // loadAll returns only the keys it found.
        assertEquals(mapOf("10.0.0.2" to NasValue("s2", false)), nases.loadAll(listOf("10.0.0.2", "10.0.0.3")))
        TestDb.exec("cyberix_pcrf", "DELETE FROM ssid", "INSERT INTO ssid VALUES ('guest', 'city', '', '10', 'p', NULL), " +
                "('guest', 'city', 'shop.city', '20,30', 'p2', 'v2')")
        val ssids = SsidMapLoader()
        // The row stored with an empty domain is found by a key with a null domain, and its NULL
        // column gives null.
        assertEquals(SsidValue("10", "p", null), ssids.load(SsidKey("guest", "city", null)))
        assertEquals(SsidValue("20,30", "p2", "v2"), ssids.load(SsidKey("guest", "city", "shop.city")))
        assertNull(ssids.load(SsidKey("guest", "town", null)))
    }
}
