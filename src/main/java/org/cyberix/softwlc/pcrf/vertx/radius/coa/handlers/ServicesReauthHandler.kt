/*
 * Builds one reauthenticate CoA-Request that names every service of the request's list.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.tinyradius.packet.RadiusPacket

/**
 * CoA-Request that re-authenticates the session for each service of service_list.
 */
class ServicesReauthHandler(vertx: Vertx) : BrasCoaHandler<RadiusPacket>(vertx) {
    /**
     * Each list entry becomes its own avpair, spread into the vararg: [a, b] gives service-name=a
     * and service-name=b. A missing list sends only the command.
     */
    override fun createPacket(): RadiusPacket = coaRequest("subscriber:command=reauthenticate",
            *request.getJsonArray(JsonMsgLabel.service_list.name, io.vertx.core.json.JsonArray())
                    .map { "subscriber:service-name=$it" }.toTypedArray())
}
