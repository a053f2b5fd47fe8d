/*
 * Builds the account-status-query CoA-Request for a session.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.tinyradius.packet.RadiusPacket

/**
 * CoA-Request that queries the status of the session.
 */
class SessionQueryHandler(vertx: Vertx) : BrasCoaHandler<RadiusPacket>(vertx) {
    /**
     * Carries no avpair beyond the command itself.
     */
    override fun createPacket(): RadiusPacket = coaRequest("subscriber:command=account-status-query")
}
