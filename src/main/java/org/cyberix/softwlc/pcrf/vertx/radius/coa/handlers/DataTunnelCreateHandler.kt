package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.tinyradius.packet.RadiusPacket

/**
 * CoA-Request that creates the data tunnel of the access point ap_ip.
 */
class DataTunnelCreateHandler(vertx: Vertx) : BrasCoaHandler<RadiusPacket>(vertx) {
    override fun createPacket(): RadiusPacket = coaRequest("data-tunnel:command=create",
            request.getString(JsonMsgLabel.ap_ip.name)?.let { "data-tunnel:ap-ip=$it" })
}
