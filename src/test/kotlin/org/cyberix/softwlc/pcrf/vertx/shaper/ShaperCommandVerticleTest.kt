package org.cyberix.softwlc.pcrf.vertx.shaper

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.rxjava.core.Vertx
import org.cyberix.softwlc.pcrf.TestBus
import org.cyberix.softwlc.pcrf.TestBus.eventually
import org.cyberix.softwlc.pcrf.TestBus.request
import org.cyberix.softwlc.pcrf.TestDb
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShaperCommandVerticleTest {
    private val json = "shaper.verticle.json"
    private val local = "shaper.verticle.local"
    private val nas get() = TestBus.nas
    /**
     * A getter, so each use fetches the map from TestBus's Hazelcast instance.
     */
    private val ssids get() = TestBus.hazelcast.getMap<SsidKey, SsidValue>("mysqlSsid")
    private lateinit var verticle: ShaperCommandVerticle

    @BeforeAll
    fun start() {
        TestDb.exec("cyberix_ems", "DELETE FROM CYBERIX_MAIN_TREE", "DELETE FROM CYBERIX_OBJ_PROP",
                "INSERT INTO CYBERIX_MAIN_TREE (id, pid, etype, esubtype, ename) VALUES (20, 0, 'NODE', NULL, 'shop'), (21, 20, 'ESR', 'ESR', 'esr-shop')",
                "INSERT INTO CYBERIX_OBJ_PROP (pid, ename, evalue) VALUES (20, 'Domain', 'shop.city'), " +
                        "(21, 'TunnelIpAddr', '127.0.0.1'), (21, 'EsrMode', 'bras')")
        TestBus.coaExecutor
        // Wraps TestBus's core Vertx with the Rx API, so the verticle uses the same event bus as
        // the requests.
        verticle = ShaperCommandVerticle(ShaperCommon(Vertx.newInstance(TestBus.vertx), JsonObject()))
        TestBus.deploy(verticle, JsonObject())
    }

    @BeforeEach
    fun shapers() {
        // Shaper 1 (shop.city) is nested under shaper 2 (city), while town is unrelated.
        // ssid_shapers links shaper 1 to SSID guest in domain city.
        TestDb.exec("cyberix_pcrf", "DELETE FROM shapers",
                "INSERT INTO shapers (id, ap_domain, up_rate, down_rate) VALUES (1, 'shop.city', 1000, 2000), (2, 'city', 10, 20), (3, 'town', 1, 2)",
                "INSERT INTO ssid_shapers VALUES (1, 'guest', 'city')")
        // Evicting city also drops shop.city, so each test reloads shapers from the freshly reset
        // rows.
        request(local, JsonObject().put("command", "shaperEvictLocal").put("name", "city"))
        request(local, JsonObject().put("command", "shaperEvictLocal").put("name", "town"))
        nas.lines.clear()
    }

    private fun get(name: String) = request(local, JsonObject().put("command", "shaperGet").put("name", name))

    private fun command(command: String, vararg fields: Pair<String, Any>) =
            request(json, JsonObject().put("command", command).apply { fields.forEach { (k, v) -> put(k, v) } })

    @Test
    fun shaperGetAnswersTheShaperOrAnEmptyObject() {
        val shaper = get("shop.city")
        assertEquals("success", shaper.getString("key"))
        assertEquals(1000, shaper.getInteger("up_rate"))
        assertEquals(JsonObject().put("guest", JsonObject().put("ssid_domain", "city")), shaper.getJsonObject("ssid_shaper_list"))
        // A domain without a shaper answers only the status fields, with no rates or SSID list.
        assertEquals(setOf("code", "key", "message"), get("none.city").fieldNames())
        assertEquals("mandatoryParamNotFound", request(local, JsonObject().put("command", "shaperGet")).getString("key"))
    }

    @Test
    fun shaperEvictLocalEvictsTheDomainAndItsNestedDomains() {
        listOf("shop.city", "city", "town").forEach { get(it) }
        val reply = request(local, JsonObject().put("command", "shaperEvictLocal").put("name", "city"))
        // The evicted list holds the domain and every cached domain nested under it. Town is
        // unrelated and stays cached until it is evicted by name.
        assertEquals(JsonArray().add("city").add("shop.city"), reply.getJsonArray("evicted"))
        assertEquals(JsonArray().add("town"), request(local, JsonObject().put("command", "shaperEvictLocal").put("name", "town")).getJsonArray("evicted"))
    }

    @Test
    fun shaperChangedEvictsAndSendsDomainUpdateToTheEsrsOfRelatedDomains() {
        get("shop.city")
        // The row changes after the shaper was cached, so rate-up=1500 in the CoA proves the cache
        // was evicted and reloaded.
        TestDb.exec("cyberix_pcrf", "UPDATE shapers SET up_rate=1500 WHERE id=1")
        // The command names city, but the CoA carries shop.city because it is nested. node=21 is
        // the ESR under that domain.
        assertEquals("success", command("shaperChanged", "ap_domain" to "city").getString("key"))
        val line = nas.next()
        listOf("CoA-Request", "domain:command=update", "qos:domain=shop.city", "qos:rate-up=1500", "qos:node=21", "CoA-ACK").forEach {
            assertTrue(line.contains(it), line)
        }
        // 102 means ap_domain is missing.
        assertEquals(102, command("shaperChanged").getInteger("failureCode"))
        assertEquals("success", command("shaperInserted", "ap_domain" to "city").getString("key"))
        // Both commands answer success, but neither sends a CoA. After a one-second wait the NAS
        // must have printed nothing.
        assertEquals("success", command("shaperChanged", "ap_domain" to "city", "subCommand" to "shaperEvict").getString("key"))
        Thread.sleep(1000)
        assertTrue(nas.lines.isEmpty(), nas.lines.toString())
    }

    @Test
    fun shaperDeletedSendsAnEmptyDomainUpdate() {
        TestDb.exec("cyberix_pcrf", "DELETE FROM shapers WHERE id=1")
        assertEquals("success", command("shaperDeleted", "ap_domain" to "shop.city").getString("key"))
        val line = nas.next()
        // The trailing "]" checks that domain:command=update is the last printed attribute, with
        // no qos attributes after a deletion.
        assertTrue(line.contains("Vendor-9-1=domain:command=update]"), line)
        assertFalse(line.contains("qos:"), line)
        assertEquals(102, command("shaperDeleted").getInteger("failureCode"))
    }

    @Test
    fun ssidChangedEvictsTheSsidAndTheShapersThatUseIt() {
        // Two guest keys in city, one scoped to shop.city, plus one for another SSID. The change
        // must remove both guest keys whatever their third part and keep "other".
        ssids.put(SsidKey("guest", "city", null), SsidValue("10", "portal", null))
        ssids.put(SsidKey("guest", "city", "shop.city"), SsidValue("10,20", "portal", "1"))
        ssids.put(SsidKey("other", "city", null), SsidValue("30", "portal", null))
        get("shop.city")
        TestDb.exec("cyberix_pcrf", "UPDATE shapers SET up_rate=1700 WHERE id=1")
        assertEquals("success", command("ssidChanged", "ssid_name" to "guest", "ssid_domain" to "city").getString("key"))
        eventually { ssids.keys == setOf(SsidKey("other", "city", null)) }
        assertTrue(nas.next().contains("qos:rate-up=1700"))
        assertEquals(1700, get("shop.city").getInteger("up_rate"))
        val missing = command("ssidChanged", "ssid_name" to "guest")
        assertEquals(102, missing.getInteger("failureCode"))
        // The failure text names the missing parameter. Without ssid_domain it names that field,
        // and with nothing given it names ssid_name.
        assertTrue(missing.getString("failure").contains("ssid_domain"), missing.encode())
        assertTrue(command("ssidChanged").getString("failure").contains("ssid_name"))
    }

    @Test
    fun shaperEvictOfAnotherMemberEvictsAndOwnCopyIsSkipped() {
        get("shop.city")
        TestDb.exec("cyberix_pcrf", "UPDATE shapers SET up_rate=1800 WHERE id=1")
        // Reads the private senderId by reflection, so a published evict can carry this verticle's
        // own id.
        val senderId = ShaperCommandVerticle::class.java.getDeclaredField("senderId").apply { isAccessible = true }.get(verticle)
        val evict = JsonObject().put("command", "shaperEvict").put("ap_domain", "city")
        // An evict carrying its own sender id is ignored. After 500 ms the cached rate is still
        // 1000, despite the row now holding 1800.
        TestBus.vertx.eventBus().publish(json, evict.copy().put("sender", senderId))
        Thread.sleep(500)
        assertEquals(1000, get("shop.city").getInteger("up_rate"))
        // The same evict from another sender is applied, so the next get reloads 1800.
        TestBus.vertx.eventBus().publish(json, evict.copy().put("sender", "another-member"))
        eventually { get("shop.city").getInteger("up_rate") == 1800 }
    }

    @Test
    fun fillVlansOnlyTakesTheVlansOfEachListedSsid() {
        ssids.put(SsidKey("guest", "city", null), SsidValue("10,20", "portal", null))
        // VLANs here are separated by ";" rather than ",". The expected list shows that "bad"
        // contributes no VLAN.
        ssids.put(SsidKey("bad", "city", null), SsidValue("10;20", "portal", null))
        val shaper = JsonObject().put("ssid_shaper_list", JsonObject()
                .put("guest", JsonObject().put("ssid_domain", "city")).put("bad", JsonObject().put("ssid_domain", "city")))
        // rxSetHandler turns the callback result into a Single, and the test blocks until it
        // completes.
        val vlans = verticle.fillVlansOnly(shaper).rxSetHandler().toBlocking().value()
        assertEquals(listOf(10, 20), vlans.map { it.vlan })
        assertEquals("1", vlans[0].vrf)
    }
}
