package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.tinyradius.packet.RadiusPacket

/**
 * CoA-Request that carries the shaper attributes (avpair) of a domain to the ESR.
 */
class DomainUpdateHandler(vertx: Vertx) : BrasCoaHandler<RadiusPacket>(vertx) {
    override fun createPacket(): RadiusPacket = coaRequest("domain:command=update")
}
