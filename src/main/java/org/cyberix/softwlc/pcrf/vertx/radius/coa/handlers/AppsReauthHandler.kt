/*
 * Adds sub-command-specific Cisco-AVPairs to a CoA-Request built by BrasCoaHandler.coaRequest.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.tinyradius.packet.RadiusPacket

/**
 * CoA-Request that re-authenticates the applications apps_id of the session.
 */
class AppsReauthHandler(vertx: Vertx) : BrasCoaHandler<RadiusPacket>(vertx) {
    /**
     * A missing apps_id yields null, which addCommonAttributes drops, so only the reauthenticate
     * AVPair is sent.
     */
    override fun createPacket(): RadiusPacket = coaRequest("subscriber:command=reauthenticate",
            request.getString(JsonMsgLabel.apps_id.name)?.let { "subscriber:apps-id=$it" })
}
