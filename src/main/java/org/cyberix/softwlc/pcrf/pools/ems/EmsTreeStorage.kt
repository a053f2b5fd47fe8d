package org.cyberix.softwlc.pcrf.pools.ems

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import java.util.concurrent.ConcurrentHashMap

/**
 * The ESR list loaded from the EMS tree, by ESR id.
 */
class EmsTreeStorage private constructor() {
    private val esrs = ConcurrentHashMap<Long, EsrObj>()

    val esrsValues: Collection<EsrObj>
        get() = esrs.values

    /**
     * The new list replaces the stored one whole.
     */
    @Synchronized
    fun replaceEsr(list: List<EsrObj>) {
        esrs.clear()
        list.forEach { esrs[it.id] = it }
    }

    fun toJson(): JsonArray = JsonArray(esrs.values.map {
        JsonObject().put("id", it.id).put("name", it.name).put("ip", it.ip).put("isBras", it.isBras).put("domain", it.domain)
    })

    companion object {
        private val instance = EmsTreeStorage()

        @JvmStatic
        fun getInstance(): EmsTreeStorage = instance
    }
}
