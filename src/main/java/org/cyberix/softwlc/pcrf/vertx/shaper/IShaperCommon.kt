package org.cyberix.softwlc.pcrf.vertx.shaper

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.rxjava.core.Future as FutureRx

/**
 * The shapers of AP domains, which ShaperCommandVerticle delegates to.
 */
interface IShaperCommon {

    /**
     * Drops the cached shaper of the domain and of its nested domains; completes with the evicted domains.
     */
    fun evictShaper(domain: String): Future<JsonArray>

    /**
     * The shaper of the domain with its ssid_shaper_list, or null when the domain has none.
     */
    fun loadShaper(domain: String): FutureRx<JsonObject?>

    /**
     * The attributes that the domainUpdate CoA carries the shaper with to the ESR of that id.
     */
    fun fillAttributes(shaper: JsonObject, nodeId: Int): FutureRx<JsonArray>
}
