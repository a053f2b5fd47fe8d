/*
 * Builds the activate-service CoA-Request, naming the service in a second avpair.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.tinyradius.packet.RadiusPacket

/**
 * CoA-Request that activates the service service_name for the session.
 */
class ServiceActivateHandler(vertx: Vertx) : BrasCoaHandler<RadiusPacket>(vertx) {
    /**
     * service_name gold gives the avpair subscriber:service-name=gold; without service_name, null
     * is passed in its place.
     */
    override fun createPacket(): RadiusPacket = coaRequest("subscriber:command=activate-service",
            request.getString(JsonMsgLabel.service_name.name)?.let { "subscriber:service-name=$it" })
}
