package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.tinyradius.packet.RadiusPacket

/**
 * CoA-Request that logs the session on with the account named first in args.
 */
class AccountLoggonHandler(vertx: Vertx) : BrasCoaHandler<RadiusPacket>(vertx) {
    override fun createPacket(): RadiusPacket = coaRequest("subscriber:command=account-logon").apply {
        request.getJsonArray(JsonMsgLabel.args.name)?.getString(0)?.let { addAttribute("User-Name", it) }
    }
}
