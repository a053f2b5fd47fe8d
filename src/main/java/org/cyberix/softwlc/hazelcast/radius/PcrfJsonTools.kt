package org.cyberix.softwlc.hazelcast.radius

import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.rxjava.core.eventbus.Message
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

object PcrfJsonTools {

    /**
     * Puts the status code, its key and its message into the reply and returns the reply.
     */
    fun appendStatus(reply: JsonObject, code: PcrfErrorCode, vararg args: Any?): JsonObject = reply
            .put(JsonMsgLabel.code.name, code.code)
            .put(JsonMsgLabel.key.name, code.name)
            .put(JsonMsgLabel.message.name, code.getMsg(null, *args))

    fun toJsonObject(code: PcrfErrorCode, vararg args: Any?): JsonObject = appendStatus(JsonObject(), code, *args)

    /**
     * Answers the message with the status in its body.
     */
    fun replyRxOk(message: Message<JsonObject>, code: PcrfErrorCode, vararg args: Any?) {
        message.reply(toJsonObject(code, *args))
    }

    /**
     * Logs the status and fails the message with its code.
     */
    fun replyRxFail(code: PcrfErrorCode, message: Message<JsonObject>?, throwable: Throwable?, logger: Logger, vararg args: Any?) {
        replyFail(code, message?.delegate, throwable, logger, *args)
    }

    fun replyFail(code: PcrfErrorCode, message: io.vertx.core.eventbus.Message<*>?, throwable: Throwable?, logger: Logger, vararg args: Any?) {
        val reply = toJsonObject(code, *args)
        logger.error(reply.encodePrettily(), throwable)
        message?.fail(code.code, reply.encode())
    }
}
