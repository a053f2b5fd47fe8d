/*
 * Supplies BrasCoaHandler with a packet of the Disconnect-Request code.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.rxjava.core.eventbus.EventBus
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.tinyradius.packet.CoaRequest
import org.tinyradius.packet.RadiusPacket

/**
 * Disconnect-Request that ends the session.
 */
class DisconnectHandler(eventBus: EventBus, vertx: Vertx) : BrasCoaHandler<RadiusPacket>(vertx) {
    /**
     * Unlike the CoA handlers, it does not call coaRequest, so the packet carries no command
     * avpair, only the common attributes.
     */
    override fun createPacket(): RadiusPacket = addCommonAttributes(CoaRequest(RadiusPacket.DISCONNECT_REQUEST))
}
