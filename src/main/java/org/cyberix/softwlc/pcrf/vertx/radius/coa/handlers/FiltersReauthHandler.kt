/*
 * Builds a reauthenticate CoA-Request and adds a Filter-Id attribute to it when the request JSON
 * names a filter.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.tinyradius.packet.RadiusPacket

/**
 * CoA-Request that re-authenticates the session with the Filter-Id of filter_id.
 */
class FiltersReauthHandler(vertx: Vertx) : BrasCoaHandler<RadiusPacket>(vertx) {
    override fun createPacket(): RadiusPacket = coaRequest("subscriber:command=reauthenticate").apply {
        // Without filter_id the packet goes out with only the reauthenticate command and no
        // Filter-Id.
        request.getString(JsonMsgLabel.filter_id.name)?.let {
            addAttribute(org.tinyradius.attribute.StringAttribute(FILTER_ID, it))
        }
    }
}
