/*
 * Keeps shapers per domain in this instance's map, filled on demand from the shapers and
 * ssid_shapers tables. loadShaper serves a copy from the map or loads, caches and copies the rows;
 * evictShaper removes a domain and its subdomains, so the next load reads the database again.
 * fillAttributes formats a shaper without touching either.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.rxjava.core.Future as FutureRx
import io.vertx.rxjava.core.Vertx
import io.vertx.rxjava.ext.jdbc.JDBCClient
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import rx.Single
import java.util.concurrent.ConcurrentHashMap

/**
 * Shapers read from the pcrf database and kept in a cache of this cluster member.
 */
class ShaperCommon(private val vertx: Vertx, private val config: JsonObject) : IShaperCommon {
    private val cache = ConcurrentHashMap<String, JsonObject>()

    /**
     * Created on the first database read; if the check connection throws, the exception leaves
     * loadShaper itself, and lazy tries again on the next call.
     */
    private val pcrfMysqlClient: JDBCClient by lazy {
        MySqlClientFactoryVersion2.createShared(vertx, config.getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
    }

    override fun evictShaper(domain: String): Future<JsonArray> {
        // Evicting city removes city and shop.city but not bigcity; the names come back sorted.
        val evicted = cache.keys.filter { it == domain || it.endsWith(".$domain") }.sorted()
        evicted.forEach { cache.remove(it) }
        return Future.succeededFuture(JsonArray(evicted))
    }

    /**
     * Callers get a copy, so what they put into it stays out of the cache.
     */
    override fun loadShaper(domain: String): FutureRx<JsonObject?> {
        val future = FutureRx.future<JsonObject?>()
        val cached = cache[domain]
        if (cached != null) {
            future.complete(cached.copy())
            return future
        }
        pcrfMysqlClient.rxGetConnection().flatMap { conn ->
            conn.rxQueryWithParams(SHAPER_SQL, JsonArray().add(domain)).flatMap { set ->
                val shaper = set.rows.firstOrNull()
                // Without a shaper row the result is null and nothing is cached, so an unknown
                // domain is queried on every call.
                if (shaper == null) Single.just<JsonObject?>(null)
                else conn.rxQueryWithParams(SSID_SQL, JsonArray().add(shaper.getLong("id"))).map { ssids ->
                    val ssidList = JsonObject()
                    // The row (guest, shop.city) gives {guest:{ssid_domain:shop.city}}; a repeated
                    // ssid_name keeps the last row.
                    ssids.results.forEach { ssidList.put(it.getString(0), JsonObject().put(JsonMsgLabel.ssid_domain.name, it.getString(1))) }
                    shaper.put(JsonMsgLabel.ssid_shaper_list.name, ssidList)
                }
            }.doAfterTerminate { conn.close() }
        }.subscribe({ shaper ->
            shaper?.let { cache[domain] = it }
            // The cache keeps the loaded object, and callers get a copy; concurrent misses both
            // query, and the later store wins.
            future.complete(shaper?.copy())
        }, { future.fail(it) })
        return future
    }

    /**
     * The shaper's domain and rates, and the ESR id they are meant for, as Cisco-AVPair strings.
     */
    override fun fillAttributes(shaper: JsonObject, nodeId: Int): FutureRx<JsonArray> {
        val future = FutureRx.future<JsonArray>()
        // ap_domain shop.city, rates 1000 and 2000 and nodeId 21 give qos:domain=shop.city,
        // qos:rate-up=1000, qos:rate-down=2000, qos:node=21; a missing field reads null.
        future.complete(JsonArray()
                .add("qos:domain=" + shaper.getString(JsonMsgLabel.ap_domain.name))
                .add("qos:rate-up=" + shaper.getValue("up_rate"))
                .add("qos:rate-down=" + shaper.getValue("down_rate"))
                .add("qos:node=$nodeId"))
        return future
    }

    companion object {
        private const val SHAPER_SQL = "SELECT id, ap_domain, up_rate, down_rate FROM shapers WHERE ap_domain=?"
        private const val SSID_SQL = "SELECT ssid_name, ssid_domain FROM ssid_shapers WHERE shaper_id=?"
    }
}
