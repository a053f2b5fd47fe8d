/*
 * Holds the default bras.coa configuration section and derives a CoA's event-bus send timeout from
 * whichever section the configuration supplies.
 */
package org.cyberix.softwlc.pcrf.common

import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.json.JsonObject
import java.util.regex.Pattern

object PcrfConst {
    val LOG_STORE_PERIOD_DEFAULT: JsonObject = JsonObject().put("period", 14).put("unit", ConfigTimeUnit.D.name)

    /**
     * 14 days in minutes: 14 * 1440 = 20160.
     */
    val LOG_STORE_PERIOD_M_DEFAULT = 14 * ConfigTimeUnit.D.min

    val BRAS_COA_DEFAULT: JsonObject = JsonObject()
            .put("remote.coa.port", 3799)
            .put("coa.secret", "testing123")
            .put("coa.timeout", 60)
            .put("coa.attempts", 3)
            .put("log.clean.period.s", 600)
            .put("log.store.period", LOG_STORE_PERIOD_DEFAULT)

    /**
     * A comma list of vlan numbers, such as "10,20".
     */
    val VLAN_REG: Pattern = Pattern.compile("\\d+(,\\d+)*")

    /**
     * A CoA send waits for every attempt of the NAS exchange, plus some slack.
     */
    fun coaDeliveryOptions(config: JsonObject): DeliveryOptions {
        val coaConfig = config.getJsonObject("bras.coa", BRAS_COA_DEFAULT)
        // With the defaults, 60 s * 3 attempts + 5 = 185 s, which is sent as 185000 ms. If a
        // section is present but lacks either key, that key still falls back to 60 or 3.
        val timeoutS = coaConfig.getInteger("coa.timeout", 60) * coaConfig.getInteger("coa.attempts", 3) + 5
        return DeliveryOptions().setSendTimeout(timeoutS * 1000L)
    }
}
