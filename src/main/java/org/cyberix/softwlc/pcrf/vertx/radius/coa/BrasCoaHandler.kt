package org.cyberix.softwlc.pcrf.vertx.radius.coa

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.Vertx
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.tinyradius.attribute.StringAttribute
import org.tinyradius.attribute.VendorSpecificAttribute
import org.tinyradius.packet.CoaRequest
import org.tinyradius.packet.RadiusPacket
import org.tinyradius.util.RadiusClient
import java.net.InetAddress
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Builds the RADIUS request of one CoA sub-command from the request's fields, sends it to the NAS
 * and completes the reply future with the NAS's answer (code, key, message, complete_date).
 */
abstract class BrasCoaHandler<T : RadiusPacket>(private val vertx: Vertx) {
    private lateinit var replyFuture: Future<JsonObject>
    protected lateinit var request: JsonObject
    private lateinit var nasAddress: InetAddress
    private var port = 0
    private lateinit var secret: String
    private var timeoutS = 0
    private var attempts = 0

    fun setParams(replyFuture: Future<JsonObject>, request: JsonObject, nasAddress: InetAddress, port: Int, secret: String,
                  timeoutS: Int, attempts: Int, nas: NasValue) {
        this.replyFuture = replyFuture
        this.request = request
        this.nasAddress = nasAddress
        this.port = port
        this.secret = secret
        this.timeoutS = timeoutS
        this.attempts = attempts
    }

    /**
     * The request as its sub-command needs it; [coaRequest] and [addCommonAttributes] build the usual one.
     */
    protected abstract fun createPacket(): T

    protected fun coaRequest(vararg commandAvpairs: String?): RadiusPacket = addCommonAttributes(CoaRequest(), *commandAvpairs)

    /**
     * Acct-Session-Id and Calling-Station-Id of the session, then the sub-command's Cisco-AVPairs and
     * the request's own avpair list.
     */
    protected fun <P : RadiusPacket> addCommonAttributes(packet: P, vararg commandAvpairs: String?): P {
        request.getString(JsonMsgLabel.session.name)?.let { packet.addAttribute(StringAttribute(ACCT_SESSION_ID, it)) }
        request.getString(JsonMsgLabel.callingstationid.name)?.let { packet.addAttribute(StringAttribute(CALLING_STATION_ID, it)) }
        commandAvpairs.filterNotNull().forEach { addAvpair(packet, it) }
        request.getJsonArray(JsonMsgLabel.avpair.name, JsonArray()).forEach { addAvpair(packet, it.toString()) }
        return packet
    }

    private fun addAvpair(packet: RadiusPacket, avpair: String) {
        packet.addAttribute(VendorSpecificAttribute(CISCO_VENDOR_ID).apply {
            addSubAttribute(StringAttribute(CISCO_AVPAIR, avpair).also { it.vendorId = CISCO_VENDOR_ID })
        })
    }

    /**
     * Sends the request off the event loop; [handler] gets the NAS's answer, or the failure when the
     * NAS does not answer after all attempts.
     */
    fun handle(handler: Handler<AsyncResult<JsonObject>>) {
        vertx.executeBlocking<JsonObject>({ promise ->
            val client = RadiusClient(nasAddress.hostAddress, secret)
            try {
                client.socketTimeout = timeoutS * 1000
                client.retryCount = attempts
                val packet = createPacket()
                val answer = client.communicate(packet, port)
                val status = when (answer.packetType) {
                    RadiusPacket.COA_ACK, RadiusPacket.DISCONNECT_ACK -> PcrfJsonTools.toJsonObject(PcrfErrorCode.success)
                    else -> PcrfJsonTools.toJsonObject(PcrfErrorCode.coaRejected, nasAddress.hostAddress, answer.packetTypeName)
                }
                promise.complete(status.put(JsonMsgLabel.complete_date.name, OffsetDateTime.now(ZoneOffset.UTC).toString()))
            } finally {
                client.close()
            }
        }, false) { result ->
            if (result.succeeded()) replyFuture.complete(result.result()) else replyFuture.fail(result.cause())
            handler.handle(result)
        }
    }

    companion object {
        const val ACCT_SESSION_ID = 44
        const val CALLING_STATION_ID = 31
        const val FILTER_ID = 11
        const val CISCO_VENDOR_ID = 9
        const val CISCO_AVPAIR = 1
    }
}
