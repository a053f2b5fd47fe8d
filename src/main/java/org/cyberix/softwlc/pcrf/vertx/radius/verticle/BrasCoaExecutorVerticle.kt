/*
 * Receives change-of-authorization (CoA) commands over the Vert.x event bus, works out which NAS
 * entries they target, sends them through per-command handler objects, records each request in the
 * MySQL coalog table, and answers queries against that log. A command takes this path:
 * processJsonMessage, then sendBrasCoa, then getNases (which picks the PERSONAL, ESR or BRAS
 * lookup against the Hazelcast "mysqlNas" map), then insertsInCoaLog, which reads the VRF entry,
 * builds one handler and one stamped copy of the request per NAS, and hands both to
 * handleAndinsertInDB. processBrasCoaResponse then joins the reply futures into a single answer.
 * start sets the config fields and Hazelcast maps and starts the ESR list load before it opens the
 * two consumers, so requests see the configured values. A periodic timer prunes old log rows, and
 * the ESR list in EmsTreeStorage is replaced whenever a reload finishes.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.ExecutionCallback
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap
import io.reactivex.functions.Consumer
import io.vertx.core.AsyncResult
import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.ext.sql.UpdateResult
import io.vertx.rx.java.RxHelper
import io.vertx.rxjava.core.eventbus.Message
import io.vertx.rxjava.ext.jdbc.JDBCClient
import io.vertx.rxjava.ext.sql.SQLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.sql.Timestamp
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.ArrayList
import java.util.StringJoiner
import java.util.concurrent.ConcurrentHashMap
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.ConfigTimeUnit
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfValue
import org.cyberix.softwlc.pcrf.pools.ems.EmsTreeStorage
import org.cyberix.softwlc.pcrf.vertx.metrics.CoAMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.CoaFilter
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.AccountLoggonHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.AppsReauthHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.DataTunnelCreateHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.DataTunnelUpdateLocationHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.DisconnectHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.DomainUpdateHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.FiltersReauthHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.ServiceActivateHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.ServiceDeactivateHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.ServicesReauthHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.SessionQueryHandler
import org.cyberix.softwlc.pcrf.vertx.shaper.GenericCompositeFuture
import org.cyberix.softwlc.pcrf.vertx.tools.SqlTools
import org.intellij.lang.annotations.Language
import rx.Observable
import rx.Single
import rx.functions.Action1

/**
 * Runs the CoA executor: the "bras.coa.executor.verticle" consumer takes sending, log-query and
 * ESR-reload commands, and the ".local" consumer takes ESR and VRF lookups.
 */
class BrasCoaExecutorVerticle : RadiusVerticleVersion2() {
    private lateinit var logger: Logger

    /**
     * These defaults apply unless start finds a non-empty "bras.coa" config object and overrides
     * them from it.
     */
    private var remoteCoaPort: Int = 3799
    private var coaSecret: String = "testing123"
    private var coaTimeoutS = 60

    private var coaAttempts = 3
    /**
     * Retention period for coalog rows, in minutes; clearCoaLog deletes rows older than this.
     */
    private var logStorePeriodM = PcrfConst.LOG_STORE_PERIOD_M_DEFAULT

    private lateinit var mysqlNasMap: IMap<String, NasValue>
    private lateinit var vrfMap: IMap<String, VrfValue>
    /**
     * Host string of the local Hazelcast endpoint, set in start and written into every queued
     * request copy as node_id.
     */
    private var nodeId: String? = null
    private lateinit var emsMysqlClient: JDBCClient
    /**
     * Client for the pcrf database, which holds the coalog tables used by storeResult, the log
     * queries and the periodic cleanup.
     */
    public lateinit var pcrfMysqlClient: JDBCClient

    private lateinit var coaDeliveryOptions: DeliveryOptions

    /**
     * Returns one row per property of each ESR-type tree node; getEsrs groups these rows back into
     * one object per ESR.
     */
    @Language("SQL")
    private val ESR_SQL_PROPS = """
        SELECT t.id, t.ename, t.esubtype, p.ename, p.evalue
         FROM CYBERIX_MAIN_TREE AS t
            RIGHT JOIN CYBERIX_OBJ_PROP AS p ON t.id=p.pid
           WHERE t.etype='ESR'
    """

    /**
     * The order of steps matters: the config and Hazelcast maps must be ready before
     * initEventBuses registers the consumers that use them.
     */
    override fun start(startFuture: Future<Void>) {
        logger = LoggerFactory.getLogger(BrasCoaExecutorVerticle::class.java)

        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        emsMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.ems", DbConst.EMS_DB_DEFAULT), "sql.ems")

        var logCleanPeriod = 600

        coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config())

        // --------------- BRAS COA initialization ----------------
        val coaConfig = config().getJsonObject("bras.coa", PcrfConst.BRAS_COA_DEFAULT)
        // With a null or empty "bras.coa" object, every CoA setting keeps its field default and
        // the clean period stays at 600 s.
        if (coaConfig != null && !coaConfig.isEmpty) {
            remoteCoaPort = coaConfig.getInteger("remote.coa.port", 3799)
            coaSecret = coaConfig.getString("coa.secret", "testing123")
            coaTimeoutS = coaConfig.getInteger("coa.timeout", 60)
            coaAttempts = coaConfig.getInteger("coa.attempts", 3)
            logCleanPeriod = coaConfig.getInteger("log.clean.period.s", 600)
            // Определяем период хранения журнала запросов СоА
            val logConfig = coaConfig.getJsonObject("log.store.period", PcrfConst.LOG_STORE_PERIOD_DEFAULT)
            if (logConfig != null && !logConfig.isEmpty) {
                // If the period or unit cannot be parsed (for example an unknown unit name), the
                // error is logged and logStorePeriodM keeps its default. Otherwise the period is
                // the number times the unit's minute count.
                try {
                    val period = logConfig.getInteger("period", 14)
                    val unit = ConfigTimeUnit.valueOf(logConfig.getString("unit", ConfigTimeUnit.D.name))
                    logStorePeriodM = period * unit.min
                } catch (ie: Exception) {
                    logger.error("Error while parse coa log store config: {}", ie, logConfig)
                }
            }
        }
        logger.debug("CoA log store, minute: {}", logStorePeriodM)

        // -------------- Load stored data ------------------

        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        mysqlNasMap = hazelcast.getMap("mysqlNas")
        vrfMap = hazelcast.getMap(PcrfDatabase.vrf.name)
        // The ESR load is asynchronous, so EmsTreeStorage may still hold the old or an empty list
        // when the first ESR or BRAS CoA arrives.
        loadEsrList()

        // Uses the host string of the member's socket address as the node ID and logs it together
        // with the resolved address.
        nodeId = with(hazelcast.localEndpoint.socketAddress as InetSocketAddress) {
            logger.info("Node ID is '{}' calculated from {}", hostString, this.address)
            hostString
        }

        // Схедулим очистку журнала запросов СоА
        vertx.setPeriodic((logCleanPeriod * 1000).toLong()) {
            clearCoaLog()
        }

        // Consumers are opened last, and startFuture is completed only from inside initEventBuses.
        initEventBuses(startFuture)
    }

    private fun initEventBuses(startFuture: Future<Void>) {
        val futures: MutableList<Future<*>> = mutableListOf()
        val f1 = Future.future<Void>().also { futures.add(it) }
        initEventBus("bras.coa.executor.verticle", f1, ::processJsonMessage)
        val f2 = Future.future<Void>().also { futures.add(it) }
        initEventBus("bras.coa.executor.verticle.local", f2, ::processLocal)
        // Both consumer registrations must succeed. If either fails, compose fails startFuture
        // through its second argument with that failure.
        CompositeFuture.all(futures).compose({ r ->
            if (r.succeeded()) {
                logger.error("Started. Version: {}", this::class.java.`package`.implementationVersion)
                startFuture.complete()
            } else {
                startFuture.fail(r.cause())
            }
        }, startFuture)
    }

    /**
     * Registers proccessFun behind InitEventBusHandler and completes future only once the consumer
     * registration has finished, which start waits for.
     */
    private fun initEventBus(address: String, future: Future<Void>, proccessFun: (message: Message<JsonObject>) -> Unit) {
        vertx.eventBus().consumer<JsonObject>(address, InitEventBusHandler(proccessFun)).completionHandler { r ->
            if (r.succeeded()) {
                future.complete()
            } else {
                logger.error("Error while open consumer {}", r.cause(), address)
                future.fail(r.cause())
            }
        }
    }

    /**
     *
     * After parsing command from json message initializes relevant handler.
     *
     * @param message - message received from the event bus consumer
     *
     */
    private fun processJsonMessage(message: Message<JsonObject>) {
        // A message without a body is failed with incompletePacket, and then a Throwable is thrown
        // so that no further processing runs.
        if (message.body() == null) {
            val reply = JsonObject()
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.incompletePacket, "body", "bras.coa.executor.verticle")
            logger.error(reply.encodePrettily())
            message.fail(PcrfErrorCode.incompletePacket.code, reply.encode())
            throw Throwable()
        }

        val request = message.body()
        val commandStr = request.getString(JsonMsgLabel.command.name)
        // Dispatches by command name. reloadEsrList starts a reload and sends no reply; an unknown
        // command is failed with unexpectedCommand.
        if (commandStr == PcrfCommand.sendBrasCoa.name) {
            sendBrasCoa(message)
        } else if (commandStr == PcrfCommand.getCoaLog.name) {
            processGetCoaLog(message)
        } else if (commandStr == PcrfCommand.reloadEsrList.name) {
            loadEsrList()
        } else {
            val reply = JsonObject()
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "bras.coa.executor.verticle")
            logger.error(reply.encodePrettily())
            message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
        }
    }

    /**
     * NAS resolution comes first and the subcommand is checked second. On the PERSONAL path, a
     * failed lookup has already failed the message, so the handler only acts on success.
     */
    private fun sendBrasCoa(message: Message<JsonObject>) {
        metrics.commandReceived()
        val request = message.body()
        val subCommand = request.getString(JsonMsgLabel.subCommand.name)
        getNases(message, initCoaType(request)).setHandler {
            if (it.succeeded()) {
                try {
                    // An unknown subCommand name throws IllegalArgumentException and is answered
                    // with unknownCoaCommand. A missing subCommand makes valueOf throw
                    // NullPointerException, which falls through to the generic branch and gives
                    // coaRequestFailed.
                    val coaCmd = CoaCmd.valueOf(subCommand)
                    metrics.commandAccepted()
                    insertsInCoaLog(message, it.result(), coaCmd)
                } catch (ie: IllegalArgumentException) {
                    val reply = JsonObject()
                    PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unknownCoaCommand, subCommand)
                    logger.error(reply.encodePrettily(), ie)
                    metrics.commandUnsupported()
                    message.fail(PcrfErrorCode.unknownCoaCommand.code, reply.encode())
                } catch (e: Exception) {
                    val reply = JsonObject()
                    PcrfJsonTools.appendStatus(reply, PcrfErrorCode.coaRequestFailed, null, e.message)
                    logger.error(reply.encodePrettily(), e)
                    metrics.commandError()
                    message.fail(PcrfErrorCode.coaRequestFailed.code, reply.encode())
                }
            }
        }
    }

    /**
     * A missing coa_type means PERSONAL. An unknown name such as "personal" (wrong case) is logged
     * and also treated as PERSONAL. processBrasCoaResponse calls this again on the same body and
     * gets the same type.
     */
    private fun initCoaType(request: JsonObject): CoaType {
        val coaType = request.getString(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)
        return try {
            CoaType.valueOf(coaType)
        } catch (ie: IllegalArgumentException) {
            logger.error(ie)
            CoaType.PERSONAL
        }
    }

    /**
     * The returned future completes with a map from NAS IP to NasValue; the lookup chosen depends
     * on the CoA type.
     */
    private fun getNases(message: Message<JsonObject>, type: CoaType): Future<ConcurrentHashMap<String, NasValue>> {
        val future = Future.future<ConcurrentHashMap<String, NasValue>>()
        when (type) {
            CoaType.PERSONAL -> coaTypePersonal(message, future)
            CoaType.ESR -> coaTypeEsr(future)
            CoaType.BRAS -> coaTypeBras(future)
            else -> {
                logger.error("Unknown CoaType $type")
                future.fail("Unknown command")
            }
        }
        return future
    }

    /**
     * PERSONAL targets only the NAS named by nas_ip in the request; without that field the message
     * is rejected immediately.
     */
    private fun coaTypePersonal(message: Message<JsonObject>, future: Future<ConcurrentHashMap<String, NasValue>>) {
        val nasIp = message.body().getString(JsonMsgLabel.nas_ip.name)
        if (nasIp == null) {
            responseReject(message, future); return
        }
        val futureNasValue = Future.future<NasValue>()
        // The Hazelcast async get is bridged into a Vert.x future; a missing key completes it with
        // null rather than failing it.
        mysqlNasMap.getAsync(nasIp).andThen(nasCallback(futureNasValue))
        futureNasValue.setHandler {
            futureNasHandler(message, it, nasIp, future)
        }
    }

    private fun responseReject(message: Message<JsonObject>, future: Future<ConcurrentHashMap<String, NasValue>>) {
        val reply = JsonObject()
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.brasIpNotFound, message.body().getString(JsonMsgLabel.subCommand.name))
        logger.error(reply.encodePrettily())
        metrics.commandError()
        message.fail(PcrfErrorCode.brasIpNotFound.code, reply.encode())
        future.fail("nasIp is null")
    }

    /**
     * A missing NAS record (a null result) is answered with nasSecretNotFound, as a cache error is.
     */
    private fun futureNasHandler(message: Message<JsonObject>, nasResult: AsyncResult<NasValue>, nasIp: String, future: Future<ConcurrentHashMap<String, NasValue>>) = if (nasResult.succeeded() && nasResult.result() != null) {
        // The result map always has exactly one entry, keyed by the requested nas_ip.
        val nases = ConcurrentHashMap<String, NasValue>()
        nases[nasIp] = nasResult.result()
        future.complete(nases)
    } else {
        val reply = JsonObject()
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.nasSecretNotFound, nasIp)
        logger.warn(reply.encodePrettily())
        metrics.commandError()
        message.fail(PcrfErrorCode.nasSecretNotFound.code, reply.encode())
        future.fail("nas Value is null, or error with mysql")
    }

    /**
     * A cache error fails the future, but a missing entry completes it with null, so
     * futureNasHandler has to test for null separately.
     */
    private fun nasCallback(future: Future<NasValue>): ExecutionCallback<NasValue> {
        return object : ExecutionCallback<NasValue> {
            override fun onFailure(t: Throwable?) {
                future.fail("Failed to connect to cache")
            }

            override fun onResponse(response: NasValue?) {
                response?.run {
                    future.complete(response)
                } ?: future.complete()
            }
        }
    }

    /**
     * Used by the ESR and BRAS lookups. Found entries are written into the shared nasesOut map,
     * which is a ConcurrentHashMap because several callbacks fill it. A missing entry is only
     * logged and completes with null, so that ESR is left out without failing the batch.
     */
    private fun nasCallback(esrIp: String, nasesOut: ConcurrentHashMap<String, NasValue>,
                            future: Future<NasValue>): ExecutionCallback<NasValue> {
        return object : ExecutionCallback<NasValue> {
            override fun onFailure(t: Throwable?) {
                future.fail("Failed to connect to cache")
            }

            override fun onResponse(response: NasValue?) {
                response?.run {
                    nasesOut[esrIp] = this
                    future.complete(this)
                } ?: run {
                    logger.debug("Can't find nas fot this esr")
                    future.complete() }
            }
        }
    }

    /**
     * Looks up only the ESRs marked isBras. Each lookup adds one future, and CoaTypeBrasHandler
     * receives the combined outcome together with the filled map.
     */
    private fun coaTypeBras(future: Future<ConcurrentHashMap<String, NasValue>>) {
        val nases = ConcurrentHashMap<String, NasValue>()
        val futures = mutableListOf<Future<*>>()
        EmsTreeStorage.getInstance().esrsValues.filter { it.isBras }.forEach {
            val futureNasValue = Future.future<NasValue>()
            futures.add(futureNasValue)
            mysqlNasMap.getAsync(it.ip).andThen(nasCallback(it.ip, nases, futureNasValue))
        }
        GenericCompositeFuture.all(futures).setHandler(CoaTypeBrasHandler(future, nases))
    }

    /**
     * Same as coaTypeBras, but covers every ESR in EmsTreeStorage whatever its isBras flag.
     */
    private fun coaTypeEsr(future: Future<ConcurrentHashMap<String, NasValue>>) {
        val nases = ConcurrentHashMap<String, NasValue>()
        val futures = mutableListOf<Future<*>>()
        EmsTreeStorage.getInstance().esrsValues.forEach {
            val futureNasValue = Future.future<NasValue>()
            futures.add(futureNasValue)
            mysqlNasMap.getAsync(it.ip).andThen(nasCallback(it.ip, nases, futureNasValue))
        }
        GenericCompositeFuture.all(futures).setHandler(CoaTypeEsrHandler(future, nases))
    }

    /**
     * Nothing is sent until the VRF entry is read, because that entry can supply the secret and
     * port for NASes that use a VRF. The vrf name defaults to "1".
     */
    private fun insertsInCoaLog(message: Message<JsonObject>, nases: ConcurrentHashMap<String, NasValue>, coaCmd: CoaCmd) {
        logger.debug("size " + nases.size)
        val messageBody = message.body()
        val vrf = messageBody.getString(JsonMsgLabel.vrf.name, "1")
        // Get the vrf from the cache storage
        val futureVrf = getVrfValue(vrf)
        // After getting the vrf, make the handler for every nas,
        // send coa to the nas and store it inside mysql within the handler
        futureVrf.setHandler { vrfResult ->
            if (vrfResult.succeeded()) {
                val value = vrfResult.result()
                if (value != null) {
                    val futuresList = mutableListOf<Future<JsonObject>>()
                    // A new handler, reply future and request copy are made for each NAS, so the
                    // sends do not share state.
                    nases.forEach { (key, nas) ->
                        metrics.typeAccepted(coaCmd)
                        // A null handler means initBrasHandler has already failed the message.
                        // Returning from the whole setHandler lambda skips the remaining NASes and
                        // processBrasCoaResponse, so no second reply is sent.
                        val handler = initBrasHandler(message, coaCmd) ?: return@setHandler
                        val replyFuture = Future.future<JsonObject>()
                        futuresList.add(replyFuture)

                        // A NAS with isUseVrf uses the VRF entry's secret and port. Otherwise it
                        // uses its own secret and remoteCoaPort, for example 3799 when no config
                        // overrides it.
                        var secret = nas.secret
                        var port = remoteCoaPort
                        if (nas.isUseVrf) {
                            secret = value.secret
                            port = value.port
                        }

                        handler.setParams(replyFuture, messageBody, InetAddress.getByName(key), port, secret, coaTimeoutS, coaAttempts, nas)

                        // Each NAS gets its own copy of the request, stamped with queue time, NAS
                        // IP and node ID, and that copy is what gets logged to the database.
                        val reqCopy = getRequestCopy(message, key)

                        handleAndinsertInDB(reqCopy, handler)
                    }
                    // Runs once, after every NAS has a reply future in futuresList.
                    processBrasCoaResponse(message, futuresList, coaCmd)
                } else {
                    metrics.typeError(coaCmd)
                    logger.error("Can't find vrf $vrf")
                    // A missing VRF entry is answered through replyRxOk with the vrfNotFound code,
                    // and no CoA is sent.
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.vrfNotFound, vrf)
                }
            } else {
                metrics.typeError(coaCmd)
                logger.error("Error while get vrf '$vrf' from storage")
                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.errorWhileGetVrf, vrf)
            }
        }
    }

    /**
     * GetVrfValueCallback settles the returned future from the Hazelcast async get of the named
     * VRF.
     */
    private fun getVrfValue(vrf: String): Future<VrfValue> {
        val future = Future.future<VrfValue>()
        vrfMap.getAsync(vrf).andThen(GetVrfValueCallback(future, this, vrf))
        return future
    }

    private fun processBrasCoaResponse(message: Message<JsonObject>, futuresList: List<Future<JsonObject>>, coaCmd: CoaCmd) {
        val messageBody = message.body()
        // A PERSONAL request has one NAS, so result 0 is that NAS's reply, and a failure fails the
        // message with code 1. ESR and BRAS requests reply with counts; for example, 3 successes
        // out of 5 NASes give coaProcessed with 3 and 5.
        GenericCompositeFuture.join(futuresList).setHandler {
            when (initCoaType(messageBody)) {
                CoaType.PERSONAL -> {
                    if (it.succeeded()) {
                        message.reply(it.result().resultAt<JsonObject>(0))
                    } else {
                        val errMsg = it.cause().message
                        logger.error(errMsg)
                        message.fail(1, errMsg)
                    }
                }
                else -> {
                    val allFuturesCount = futuresList.size
                    val succeededFuturesCount = futuresList.count { f -> f.succeeded() }
                    val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.coaProcessed, succeededFuturesCount, allFuturesCount, coaCmd.name)
                    message.reply(reply)
                }
            }
        }
    }

    /**
     * Takes a copy of the body so that the original message body is left unchanged for the later
     * reply logic.
     */
    private fun getRequestCopy(message: Message<JsonObject>, key: String): JsonObject {
        // Добавляем в запрос дату, ip маршрутизатора, и node ID.
        val reqCopy = message.body().copy()
        // The queue time is taken as the current instant and formatted by
        // java.sql.Timestamp.toString, which renders it in the JVM default time zone.
        val queuedDateString = Timestamp(ZonedDateTime.now(ZoneOffset.UTC).toInstant().toEpochMilli()).toString()
        reqCopy.put(JsonMsgLabel.queued_date.name, queuedDateString)
        // A PERSONAL request already carries nas_ip and keeps it; ESR and BRAS copies get the map
        // key of the NAS being sent to.
        if (!reqCopy.containsKey(JsonMsgLabel.nas_ip.name)) reqCopy.put(JsonMsgLabel.nas_ip.name, key)
        return reqCopy.put(JsonMsgLabel.node_id.name, nodeId)
    }

    /**
     * HandleAndInsertHandler receives the request copy and this verticle, and the handler runs the
     * send.
     */
    private fun handleAndinsertInDB(coaJson: JsonObject, handler: BrasCoaHandler<*>) {
        handler.handle(HandleAndInsertHandler(this, coaJson))
    }

    /**
     * @param result the coa result to store
     * @param coalogId the id to update, matching with the coalog_id field on avpairs and args
     * @param conn mysql connection
     */
    fun storeResult(result: JsonObject, coalogId: Long, conn: SQLConnection): Single<UpdateResult> {
        // Fills in the outcome columns of an existing coalog row, found by its id.
        logger.debug("Update objectId {}, result {}", coalogId, result)
        // result - this is inner json object with data about CoA response
        val completeDateString = result.getString(JsonMsgLabel.complete_date.name)
        // complete_date must be an ISO offset date-time, meaning one with a zone offset such as
        // +03:00. Any other form throws DateTimeParseException, and a missing value throws as
        // well.
        val completeDate = Timestamp.from(OffsetDateTime.parse(completeDateString).toInstant()).toString()
        val key = result.getString(JsonMsgLabel.key.name)
        val message = result.getString(JsonMsgLabel.message.name)
        val code = result.getInteger(JsonMsgLabel.code.name)

        val sqlUpdateParams = JsonArray().add(completeDate).add(key).add(message).add(code).add(coalogId)
        return conn.rxUpdateWithParams("UPDATE coalog SET complete_date=?, message_key=?, message=?, code=? WHERE id=?", sqlUpdateParams)
    }

    /**
     * Maps each supported CoaCmd to a fresh handler; only DisconnectHandler also gets the event
     * bus. Any other command is failed with unknownCoaCommand, counted as unsupported, and null is
     * returned.
     */
    private fun initBrasHandler(message: Message<JsonObject>, subCommand: CoaCmd): BrasCoaHandler<*>? {
        return when (subCommand) {
            CoaCmd.servicesReauth -> {
                ServicesReauthHandler(vertx.delegate)
            }
            CoaCmd.filtersReauth -> {
                FiltersReauthHandler(vertx.delegate)
            }
            CoaCmd.appsReauth -> {
                AppsReauthHandler(vertx.delegate)
            }
            CoaCmd.dataTunnelCreate -> {
                DataTunnelCreateHandler(vertx.delegate)
            }
            CoaCmd.dataTunnelUpLocation -> {
                DataTunnelUpdateLocationHandler(vertx.delegate)
            }
            CoaCmd.domainUpdate -> {
                DomainUpdateHandler(vertx.delegate)
            }
            CoaCmd.disconnect -> {
                DisconnectHandler(vertx.eventBus(), vertx.delegate)
            }
            CoaCmd.activateService -> {
                ServiceActivateHandler(vertx.delegate)
            }
            CoaCmd.deactivateService -> {
                ServiceDeactivateHandler(vertx.delegate)
            }
            CoaCmd.sessionQuery -> {
                SessionQueryHandler(vertx.delegate)
            }
            CoaCmd.accountLoggon -> {
                AccountLoggonHandler(vertx.delegate)
            }
            else -> {
                metrics.commandUnsupported()
                PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownCoaCommand, message, null, logger, subCommand)
                null
            }
        }
    }

    /**
     * Opens a connection on the ems database and passes it to queryEsrs, which must close it; if
     * the connection cannot be opened, only an error is logged.
     */
    private fun loadEsrList() {
        logger.debug("Load ESR list")
        emsMysqlClient.rxGetConnection().subscribe(
                Action1<SQLConnection> { conn -> queryEsrs(conn) },
                Action1<Throwable> {
                    val json =
                            PcrfJsonTools.toJsonObject(PcrfErrorCode.mysqlStorageError, "cyberix_ems", it?.message ?: "UNKNOWN")
                    logger.error(json.encodePrettily(), it)
                })
    }

    /**
     * For each ESR it loads the domain, merges the results and collects them into one list. The
     * connection is closed on success in result, and on error here; if the load fails,
     * EmsTreeStorage keeps its previous list.
     */
    private fun queryEsrs(conn: SQLConnection) {
        getEsrs(conn)
                .map { esr ->
                    loadDomain(conn, esr).rxSetHandler().toObservable()
                }.flatMap(QueryEsrsFlatMapper())
                .collect({ ArrayList<EsrObj>() }, QueryEsrsAccumulator())
                .subscribe({ esrs -> result(conn, esrs) },
                        { error ->
                            val json = PcrfJsonTools.toJsonObject(PcrfErrorCode.esrStorageReloadError, error?.message ?: "UNKNOWN")
                            logger.error(json.encodePrettily(), error)
                            SqlTools.closeRx(conn, logger)
                        })
    }

    /**
     * Здесь esr вытаскиваются из mysql
     *
     * @param conn - mysql connection
     * @return observable of all ESR
     */
    private fun getEsrs(conn: SQLConnection): Observable<EsrObj> {
        // Groups the property rows, maps each group to an EsrObj, and keeps only objects that pass
        // the IP, IPv4 and name filters.
        return conn.rxQuery(ESR_SQL_PROPS)
                .flatMapObservable(GetEsrsFlatMapObservable())
                .groupBy(GetEsrsGroupKey())
                .flatMap(GetEsrsFlatten())
                .map(GetEsrsMap())
                .filter(GetEsrsHasIpFilter())
                .filter(GetEsrsIpv4Filter())
                .filter(GetEsrsHasNameFilter())

    }

    /**
     * Получение доменов по ESR
     *
     * @param conn - mysql connection
     * @param esr  - the esr object
     * @return future completed with the esr
     */
    private fun loadDomain(conn: SQLConnection, esr: EsrObj): io.vertx.rxjava.core.Future<EsrObj> {
        // The returned future is settled by LoadDomainHandler once
        // EmsTreeStorageToolsVersion2.getDomain has finished on the same connection.
        val future = io.vertx.rxjava.core.Future.future<EsrObj>()
        val handler = LoadDomainHandler(future, this, esr, conn)
        EmsTreeStorageToolsVersion2.getDomain<Any>(esr.id, true, conn, handler)
        return future
    }

    /**
     * Событие завершения выполнения всех подпотоков. Закрываем соединение с mysql
     *
     * @param esr - the loaded ESR list
     */
    private fun result(conn: SQLConnection, esr: List<EsrObj>) {
        // The connection is closed first, and then the whole ESR list in storage is replaced with
        // the newly loaded one.
        logger.debug("All futures completed, success='{}'", esr)
        SqlTools.closeRx(conn, logger)
        EmsTreeStorage.getInstance().replaceEsr(esr)
    }

    /**
     * @param message - request for the ESR list.
     */
    private fun getEsrList(message: Message<JsonObject>) {
        // Replies with success, the size of the stored ESR JSON as amount, and the JSON itself as
        // data.
        val reply = JsonObject()
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success)
        val result = EmsTreeStorage.getInstance().toJson()
        reply.put(JsonMsgLabel.amount.name, result.size())
        reply.put(JsonMsgLabel.data.name, result)
        message.reply(reply)
    }

    private fun getVrf(message: Message<JsonObject>) {
        val request = message.body()
        logger.debug("Message: {}", request)

        // The VRF name is read from the "name" field, not from "vrf"; without it the reply carries
        // mandatoryParamNotFound.
        val vrf = request.getString(JsonMsgLabel.name.name)
        if (vrf != null) {
            vrfMap.getAsync(vrf).andThen(object : ExecutionCallback<VrfValue> {
                override fun onFailure(t: Throwable?) {
                    logger.debug("Error while get VRF '" + vrf + "' from storage" + (t?.let { ":\n" + it.message }))
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.errorWhileGetVrf, vrf)
                }

                // A found VRF is returned as data with its name, port and secret; a missing one
                // gets vrfNotFound.
                override fun onResponse(vrfValue: VrfValue?) {
                    if (vrfValue != null) {
                        val reply = JsonObject()
                        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success)
                        val vrfJson = JsonObject().apply {
                            put(JsonMsgLabel.vrf.name, vrf)
                            put(JsonMsgLabel.port.name, vrfValue.port)
                            put(JsonMsgLabel.secret.name, vrfValue.secret)
                        }
                        reply.put(JsonMsgLabel.data.name, vrfJson)
                        message.reply(reply)
                    } else {
                        logger.debug("VRF '$vrf' not found")
                        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.vrfNotFound, vrf)
                    }
                }
            })
        } else {
            logger.debug("Mandatory param '" + JsonMsgLabel.name.name + "' not found in request")
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.name.name)
        }
    }

    private fun getLruVrfList(message: Message<JsonObject>) {
        val request = message.body()
        logger.debug("Message: {}", request)

        // Reads every entry of the VRF map in one synchronous call before the Rx pipeline maps and
        // collects them.
        val entrySet = vrfMap.entries

        io.reactivex.Observable.fromIterable(entrySet)
                .map(GetLruVrfMapper())
                .collect(GetLruVrfCollectInit(), GetLruVrfAccumulator())
                .subscribe(GetLruVrfListConsumer(message), Consumer<Throwable> {
                    // Any error in mapping or collecting is logged and answered with
                    // errorWhileGetLruVrfList.
                    logger.error(PcrfErrorCode.errorWhileGetLruVrfList.original, it.cause)
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.errorWhileGetLruVrfList)
                })
    }

    private fun processGetCoaLog(message: Message<JsonObject>) {
        val request = message.body()
        // Every non-null field except command counts here, including limit and offset. A request
        // holding only a limit therefore reaches the else branch, but fillQueryObjects ignores
        // limit, so the filter string is still empty.
        val notNullValues = request.map.filter { e -> e.value != null && JsonMsgLabel.command.name != e.key }

        if (notNullValues.isEmpty()) {
            makeReplyWithDB(message)
        } else {
            // setEmptyValue("") makes the joiner produce "" rather than a bare " WHERE " when no
            // key adds a condition.
            val filtersJoiner = StringJoiner(" AND ", " WHERE ", "").setEmptyValue("")

            for (key in notNullValues.keys) {
                fillQueryObjects(request, key, filtersJoiner)
            }

            makeReplyWithDB(message, filtersJoiner.toString())
        }
    }

    private fun fillQueryObjects(request: JsonObject, key: String, filtersJoiner: StringJoiner): StringJoiner {
        // Start and finish times are parsed as zoned date-times and converted to an instant. For
        // example, a queued_start together with a nas_ip gives " WHERE queued_date >= '...' AND
        // nas_ip='...'".
        if (key == CoaFilter.queued_start.name || key == JsonMsgLabel.queued_date.name) {
            val utcStartInstant = Timestamp(ZonedDateTime.parse(request.getString(key)).withZoneSameInstant(ZoneOffset.UTC).toInstant().toEpochMilli()).toString()
            filtersJoiner.add(JsonMsgLabel.queued_date.name + " >= '" + utcStartInstant + "'")
        } else if (key == CoaFilter.queued_finish.name) {
            val utcFinishInstant = Timestamp(ZonedDateTime.parse(request.getString(key)).withZoneSameInstant(ZoneOffset.UTC).toInstant().toEpochMilli()).toString()
            filtersJoiner.add(JsonMsgLabel.queued_date.name + " < '" + utcFinishInstant + "'")
        } else if (key == JsonMsgLabel._id.name) {
            val id = request.getValue(key)
            // A numeric id goes in without quotes; any other id is escaped and quoted as a string
            // literal.
            filtersJoiner.add("id=" + if (id is Number) id.toString() else "'" + escapeSqlValue(id) + "'")
        } else if (key == JsonMsgLabel.nas_ip.name || key == JsonMsgLabel.subCommand.name || key == JsonMsgLabel.node_id.name) {
            // Keys not listed here, such as limit, offset or session, add no condition.
            filtersJoiner.add(key + "='" + escapeSqlValue(request.getValue(key)) + "'")
        }
        return filtersJoiner
    }

    // Escapes a request value for use inside a quoted SQL string literal
    private fun escapeSqlValue(value: Any?): String {
        // Doubles backslashes and single quotes, so a'b becomes a''b. A null value becomes the
        // text "null".
        return value.toString().replace("\\", "\\\\").replace("'", "''")
    }

    /**
     * limit and offset fall back to the DbConst defaults when the request does not give them.
     */
    private fun makeReplyWithDB(message: Message<JsonObject>, filters: String = "") {
        val limit = message.body().getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)
        val offset = message.body().getInteger(JsonMsgLabel.offset.name, DbConst.DEF_OFFSET)
        logger.debug("CoA log query with filters " + filters + ", limit " + limit + " and offset " + offset)

        val reply = JsonObject()
        // Both the connection and the later steps run on the Vert.x blocking scheduler.
        // MakeReplyWithDbFlatMap fills reply and emits the rows, which are collected into one list
        // for MakeReplyWithDbSuccess; any error fails the message with mysqlStorageError.
        pcrfMysqlClient.rxGetConnection()
            .subscribeOn(RxHelper.blockingScheduler(vertx.delegate))
            .observeOn(RxHelper.blockingScheduler(vertx.delegate))
            .flatMapObservable(MakeReplyWithDbFlatMap(this, filters, reply, limit, offset)).toList()
            .observeOn(RxHelper.blockingScheduler(vertx.delegate))
            .subscribe(
                MakeReplyWithDbSuccess(reply, limit, offset, message),
                Action1 { t ->
                    PcrfJsonTools.replyRxFail(
                        PcrfErrorCode.mysqlStorageError,
                        message,
                        t,
                        logger,
                        "cyberix_pcrf.coalog",
                        t?.message ?: "UNKNOWN"
                    )
                }
            )
    }

    /**
     * @param filters count filters
     * @param conn - mysql connection
     * @return the count record in coa log table
     */
    fun countRecords(filters: String, conn: SQLConnection): Single<Long> {
        // filters is either empty or starts with " WHERE ", so the same string can be appended
        // directly; when it is empty, the whole table is counted.
        val countQuery = "SELECT COUNT(id) FROM coalog " + filters
        return conn.rxQuerySingle(countQuery)
                .flatMap { res -> Single.just(res.getLong(0)) }
    }

    /**
     * @param filters have filters
     * @param conn - mysql connection
     * @param limit select limit
     * @param offset select offset
     * @return the list of log of CoA messages in JsonObject messages
     */
    fun selectCoaLogs(filters: String, conn: SQLConnection, limit: Int, offset: Int): Observable<JsonObject> {
        // limit and offset are Ints put straight into the text; filters comes from
        // fillQueryObjects, which escapes string values.
        val selectQuery = """
            SELECT id,command,subCommand,coa_type,nas_ip,session,vrf,node_id,code,message_key,message,ap_ip,filter_id,service_name,apps_id,queued_date,complete_date,callingstationid
            FROM coalog $filters
            LIMIT $limit OFFSET $offset
        """.trimIndent()
        // Each row becomes a JsonObject and is filtered, and then SelectCoaLogsFlatMap adds its
        // child data using the same connection.
        return conn.rxQuery(selectQuery)
                .flatMapObservable(SelectCoaLogsFlatMapObservable())
                .filter(SelectCoaLogsFilter())
                .flatMap(SelectCoaLogsFlatMap(this, conn))
    }

    /**
     * Select the list of string attributes binded to the initial messge
     * @param coalogId the id
     * @param attrMessageLabel the name of field as JsonObject
     * @param conn - mysql connection
     * @return The list of results
     */
    fun getCoaLogAdditionalAttributes(coalogId: Long, attrMessageLabel: JsonMsgLabel, conn: SQLConnection): Single<JsonArray> {
        // Only args are returned in a fixed order, by arg_number; avpairs and services come back
        // in whatever order the database returns them. Any other label is logged and gives an
        // empty array.
        return when (attrMessageLabel) {
            JsonMsgLabel.args -> selectCoaLogAttrs(coalogId, conn, "SELECT arg FROM coalog_args WHERE coalog_id=? ORDER BY arg_number ASC")
            JsonMsgLabel.avpair -> selectCoaLogAttrs(coalogId, conn, "SELECT avpair FROM coalog_avpairs WHERE coalog_id=?")
            JsonMsgLabel.service_list -> selectCoaLogAttrs(coalogId, conn, "SELECT service FROM coalog_service_list WHERE coalog_id=?")
            else -> {
                logger.error("Unknown type of CoA log attributes: " + attrMessageLabel.name)
                Single.just(JsonArray())
            }
        }
    }


    private fun selectCoaLogAttrs(coalogId: Long, conn: SQLConnection, query: String): Single<JsonArray> {
        val sqlParams = JsonArray().add(coalogId)
        return conn.rxQueryWithParams(query, sqlParams)
                .flatMap(SelectCoaLogAttrsMapper())
    }

    private fun clearCoaLog() {
        // A row is deleted if either its queue time or its completion time is older than the
        // border. For example, with logStorePeriodM of 60, rows older than one hour are removed.
        val dateBorder = Timestamp(OffsetDateTime.now().minusMinutes(logStorePeriodM.toLong()).toInstant().toEpochMilli()).toString()

        logger.debug("Run CoA log clean with border: {}", dateBorder)
        val sqlParams = JsonArray().add(dateBorder).add(dateBorder)

        pcrfMysqlClient.rxUpdateWithParams("DELETE FROM coalog WHERE queued_date < ? OR complete_date < ?", sqlParams)
                .toCompletable().subscribe({
                    logger.debug("Expired coa logs removed")
                }, Action1<Throwable> {
                    PcrfJsonTools.replyFail(PcrfErrorCode.mysqlStorageError, null, it, logger, "cyberix_pcrf.coalog", it?.message ?: "UNKNOWN")
                })
    }

    private fun getBorder(): ZonedDateTime {
        return ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(logStorePeriodM.toLong())
    }

    /**
     * Handles only the read-only lookups for ESRs and VRFs; any other command fails with
     * unexpectedCommand, with the local address given in the status.
     */
    private fun processLocal(message: Message<JsonObject>) {
        val request = message.body()
        val commandStr = request.getString(JsonMsgLabel.command.name)

        if (commandStr == PcrfCommand.getEsrList.name) {
            getEsrList(message)
        } else if (commandStr == PcrfCommand.getVrf.name) {
            getVrf(message)
        } else if (commandStr == PcrfCommand.getLruVrfList.name) {
            getLruVrfList(message)
        } else {
            val reply = JsonObject()
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "bras.coa.executor.verticle.local")
            logger.error(reply.encodePrettily())
            message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
        }
    }

    companion object {

        /**
         * A single metrics object shared by every instance of this verticle in the JVM; the send
         * path records received, accepted, unsupported and error counts on it.
         */
        @JvmStatic
        val metrics = CoAMetrics(PcrfMeterRegistries.get())
    }
}
