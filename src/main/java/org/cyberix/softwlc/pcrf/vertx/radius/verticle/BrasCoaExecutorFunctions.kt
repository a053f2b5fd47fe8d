/*
 * Small adapters turn event-bus messages, Hazelcast callbacks and SQL results into futures,
 * replies and Rx stages, calling back into BrasCoaExecutorVerticle for queries and storage.
 * HandleAndInsertHandler writes the CoA log: one coalog row, then its child rows, all on one
 * connection. The log is read back page by page: MakeReplyWithDbFlatMap counts and selects, the
 * SelectCoaLogs classes expand each row, and MakeReplyWithDbSuccess answers with the reply object
 * the count was put into. Going by their types, the GetEsrs classes form a chain that groups EMS
 * property rows by tree id into EsrObj values. The GetLruVrf classes use RxJava 2 interfaces, the
 * rest RxJava 1.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.ExecutionCallback
import io.vertx.core.AsyncResult
import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.ext.sql.ResultSet
import io.vertx.rxjava.core.eventbus.Message
import io.vertx.rxjava.ext.sql.SQLConnection
import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfValue
import rx.Observable
import rx.Single
import rx.functions.Action1
import rx.functions.Action2
import rx.functions.Func1
import rx.observables.GroupedObservable
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

// The function objects that BrasCoaExecutorVerticle passes to the event bus, Hazelcast and Rx.

class InitEventBusHandler(private val processFun: (message: Message<JsonObject>) -> Unit) : Handler<Message<JsonObject>> {
    /**
     * Each message is handed to the function unchanged.
     */
    override fun handle(message: Message<JsonObject>) = processFun(message)
}

/**
 * Completes the NAS lookup of a BRAS broadcast with the NASes found, once every lookup has settled.
 */
class CoaTypeBrasHandler(private val future: Future<ConcurrentHashMap<String, NasValue>>,
                         private val nases: ConcurrentHashMap<String, NasValue>) : Handler<AsyncResult<CompositeFuture>> {
    /**
     * The lookups fill nases themselves, so success completes with that same map; on failure, the
     * entries gathered so far are dropped and the cause is passed on.
     */
    override fun handle(event: AsyncResult<CompositeFuture>) = if (event.succeeded()) future.complete(nases) else future.fail(event.cause())
}

/**
 * The ESR broadcast completes its lookup the same way.
 */
typealias CoaTypeEsrHandler = CoaTypeBrasHandler

/**
 * Completes with the cached VRF, or with null when the cache has none.
 */
class GetVrfValueCallback(private val future: Future<VrfValue>, verticle: BrasCoaExecutorVerticle,
                          private val vrf: String) : ExecutionCallback<VrfValue> {
    /**
     * The logger is named after the verticle's class, so these lines appear under the verticle.
     */
    private val logger = LoggerFactory.getLogger(verticle::class.java)

    /**
     * A missing key completes with null instead of failing, so callers must check for null.
     */
    override fun onResponse(response: VrfValue?) = future.complete(response)

    override fun onFailure(t: Throwable) {
        logger.error("Error while get VRF '$vrf' from storage", t)
        future.fail(t)
    }
}

/**
 * Logs one sent CoA: inserts the request with its args, avpairs and service list into coalog, then
 * stores the NAS's answer, or the failure when the NAS did not answer.
 */
class HandleAndInsertHandler(private val verticle: BrasCoaExecutorVerticle, private val coaJson: JsonObject) : Handler<AsyncResult<JsonObject>> {
    private val logger = LoggerFactory.getLogger(HandleAndInsertHandler::class.java)

    override fun handle(event: AsyncResult<JsonObject>) {
        // Only the failure branch gets complete_date here, because the trailing put belongs to the
        // else expression; a NAS answer is stored as it arrived.
        val result = if (event.succeeded()) event.result() else PcrfJsonTools.toJsonObject(PcrfErrorCode.coaRequestFailed,
                coaJson.getString(JsonMsgLabel.nas_ip.name), event.cause().message)
                .put(JsonMsgLabel.complete_date.name, OffsetDateTime.now(ZoneOffset.UTC).toString())
        // One connection carries the parent insert, every child insert and storeResult, and
        // doAfterTerminate closes it on success or failure. Errors only reach the log.
        verticle.pcrfMysqlClient.rxGetConnection().flatMap { conn ->
            conn.rxUpdateWithParams(INSERT_COALOG, JsonArray(COLUMNS.map { coaJson.getValue(it.name) }))
                    .flatMap { inserted ->
                        val id = inserted.keys.getLong(0)
                        // Each child table gets one row per element of the matching array, keyed
                        // by the generated coalog id; a missing array gives no rows.
                        val attrs = listOf(JsonMsgLabel.args to "INSERT INTO coalog_args (coalog_id, arg_number, arg) VALUES (?, ?, ?)",
                                JsonMsgLabel.avpair to "INSERT INTO coalog_avpairs (coalog_id, avpair) VALUES (?, ?)",
                                JsonMsgLabel.service_list to "INSERT INTO coalog_service_list (coalog_id, service) VALUES (?, ?)")
                                .flatMap { (label, sql) ->
                                    coaJson.getJsonArray(label.name, JsonArray()).mapIndexed { i, value ->
                                        val params = JsonArray().add(id)
                                        // Only args records the position: args [a, b] gives (id,
                                        // 0, a) and (id, 1, b).
                                        if (label == JsonMsgLabel.args) params.add(i)
                                        // Values are stored as their toString text.
                                        conn.rxUpdateWithParams(sql, params.add(value.toString())).toObservable()
                                    }
                                }
                        // concat runs the inserts one after another on the shared connection; with
                        // no child rows, toList still emits an empty list, so storeResult runs.
                        Observable.concat(Observable.from(attrs)).toList().toSingle().flatMap { verticle.storeResult(result, id, conn) }
                    }
                    .doAfterTerminate { conn.close() }
        }.subscribe({}, { logger.error("Error while store CoA log of $coaJson", it) })
    }

    companion object {
        /**
         * The order of COLUMNS fixes both the column list and the parameter order; a key missing
         * from coaJson is bound as null.
         */
        private val COLUMNS = listOf(JsonMsgLabel.command, JsonMsgLabel.subCommand, JsonMsgLabel.coa_type, JsonMsgLabel.nas_ip,
                JsonMsgLabel.session, JsonMsgLabel.vrf, JsonMsgLabel.node_id, JsonMsgLabel.ap_ip, JsonMsgLabel.filter_id,
                JsonMsgLabel.service_name, JsonMsgLabel.apps_id, JsonMsgLabel.queued_date, JsonMsgLabel.callingstationid)
        /**
         * Built once from COLUMNS: 13 names and 13 placeholders, such as INSERT INTO coalog
         * (command,subCommand,…) VALUES (?,?,…).
         */
        private val INSERT_COALOG = "INSERT INTO coalog (" + COLUMNS.joinToString(",") { it.name } + ") VALUES (" +
                COLUMNS.joinToString(",") { "?" } + ")"
    }
}

/**
 * Counts the matching log rows into the reply's amount, then emits the requested page of them.
 */
class MakeReplyWithDbFlatMap(private val verticle: BrasCoaExecutorVerticle, private val filters: String, private val reply: JsonObject,
                             private val limit: Int, private val offset: Int) : Func1<SQLConnection, Observable<JsonObject>> {
    /**
     * amount is put into the shared reply before the page query starts; the connection closes when
     * the page stream ends or fails.
     */
    override fun call(conn: SQLConnection): Observable<JsonObject> = verticle.countRecords(filters, conn)
            .doOnSuccess { reply.put(JsonMsgLabel.amount.name, it) }
            .flatMapObservable { verticle.selectCoaLogs(filters, conn, limit, offset) }
            .doAfterTerminate { conn.close() }
}

/**
 * Marks the reply successful, adds the paging values it was asked with and the entries, then
 * answers the message.
 */
class MakeReplyWithDbSuccess(private val reply: JsonObject, private val limit: Int, private val offset: Int,
                             private val message: Message<JsonObject>) : Action1<List<JsonObject>> {
    override fun call(entries: List<JsonObject>) {
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success)
        reply.put(JsonMsgLabel.limit.name, limit).put(JsonMsgLabel.offset.name, offset).put(JsonMsgLabel.data.name, JsonArray(entries))
        message.reply(reply)
    }
}

/**
 * Emits each row as a JsonObject keyed by column name.
 */
class SelectCoaLogsFlatMapObservable : Func1<ResultSet, Observable<JsonObject>> {
    override fun call(set: ResultSet): Observable<JsonObject> = Observable.from(set.rows)
}

/**
 * Drops rows with a null id, whose cast in SelectCoaLogsFlatMap would throw.
 */
class SelectCoaLogsFilter : Func1<JsonObject, Boolean> {
    override fun call(row: JsonObject): Boolean = row.getLong("id") != null
}

/**
 * Turns a coalog row into a log entry: its id as _id, with its args, avpairs and service list.
 */
class SelectCoaLogsFlatMap(private val verticle: BrasCoaExecutorVerticle, private val conn: SQLConnection) : Func1<JsonObject, Observable<JsonObject>> {
    override fun call(row: JsonObject): Observable<JsonObject> {
        // The row is changed in place, with id moved to _id.
        val id = row.remove("id") as Long
        row.put(JsonMsgLabel._id.name, id)
        // zip emits the row once all three lookups answer; one failed lookup fails the row.
        return Single.zip(verticle.getCoaLogAdditionalAttributes(id, JsonMsgLabel.args, conn),
                verticle.getCoaLogAdditionalAttributes(id, JsonMsgLabel.avpair, conn),
                verticle.getCoaLogAdditionalAttributes(id, JsonMsgLabel.service_list, conn)) { args, avpairs, services ->
            row.put(JsonMsgLabel.args.name, args).put(JsonMsgLabel.avpair.name, avpairs).put(JsonMsgLabel.service_list.name, services)
        }.toObservable()
    }
}

class SelectCoaLogAttrsMapper : Func1<ResultSet, Single<JsonArray>> {
    /**
     * Keeps the first column of each row: rows (a), (b) become [a, b]; no rows give an empty
     * array.
     */
    override fun call(set: ResultSet): Single<JsonArray> = Single.just(JsonArray(set.results.map { it.getValue(0) }))
}

class QueryEsrsFlatMapper : Func1<Observable<EsrObj>, Observable<EsrObj>> {
    /**
     * Identity: used in flatMap, it merges a stream of ESR streams into one.
     */
    override fun call(esr: Observable<EsrObj>): Observable<EsrObj> = esr
}

class QueryEsrsAccumulator : Action2<ArrayList<EsrObj>, EsrObj> {
    override fun call(list: ArrayList<EsrObj>, esr: EsrObj) {
        list.add(esr)
    }
}

/**
 * Rows of ESR_SQL_PROPS: tree id, name, subtype, then one property name and value.
 */
class GetEsrsFlatMapObservable : Func1<ResultSet, Observable<JsonArray>> {
    /**
     * Rows stay positional arrays, so later steps read columns by index.
     */
    override fun call(set: ResultSet): Observable<JsonArray> = Observable.from(set.results)
}

class GetEsrsGroupKey : Func1<JsonArray, Long> {
    /**
     * Column 0, the tree id, keeps each ESR's rows in one group.
     */
    override fun call(row: JsonArray): Long = row.getLong(0)
}

class GetEsrsFlatten : Func1<GroupedObservable<Long, JsonArray>, Observable<List<JsonArray>>> {
    /**
     * A group exists only after its first row, so the list is never empty and rows[0] is safe.
     */
    override fun call(group: GroupedObservable<Long, JsonArray>): Observable<List<JsonArray>> = group.toList()
}

/**
 * The property rows of one ESR make the ESR: its address is its TunnelIpAddr, and subtype BRAS flags it.
 */
class GetEsrsMap : Func1<List<JsonArray>, EsrObj> {
    override fun call(rows: List<JsonArray>): EsrObj {
        val first = rows[0]
        // Only column 4 of the TunnelIpAddr row counts; without that row the address is empty and
        // GetEsrsHasIpFilter drops the ESR.
        val ip = rows.firstOrNull { it.getString(3) == "TunnelIpAddr" }?.getString(4) ?: ""
        return EsrObj(first.getLong(0), first.getString(1) ?: "", ip.trim()).apply {
            // Case-insensitive: bras or BRAS sets isBras; a null or other subtype leaves it false.
            isBras = "BRAS".equals(first.getString(2), ignoreCase = true)
        }
    }
}

/**
 * Keeps the ESRs that have an address.
 */
class GetEsrsHasIpFilter : Func1<EsrObj, Boolean> {
    override fun call(esr: EsrObj): Boolean = esr.ip.isNotEmpty()
}

/**
 * Keeps the ESRs whose address is an IPv4 literal.
 */
class GetEsrsIpv4Filter : Func1<EsrObj, Boolean> {
    private val ipv4 = Regex("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)")

    /**
     * matches needs the whole string, so trailing text such as a port rejects the ESR.
     */
    override fun call(esr: EsrObj): Boolean = ipv4.matches(esr.ip)
}

/**
 * Keeps the ESRs that have a name.
 */
class GetEsrsHasNameFilter : Func1<EsrObj, Boolean> {
    /**
     * Also drops names of only whitespace, which GetEsrsMap does not trim.
     */
    override fun call(esr: EsrObj): Boolean = esr.name.isNotBlank()
}

/**
 * Sets the loaded domain on the ESR and completes with it.
 */
class LoadDomainHandler(private val future: io.vertx.rxjava.core.Future<EsrObj>, verticle: BrasCoaExecutorVerticle,
                        private val esr: EsrObj, private val conn: SQLConnection) : Handler<AsyncResult<Any>> {
    private val logger = LoggerFactory.getLogger(verticle::class.java)

    override fun handle(event: AsyncResult<Any>) {
        if (event.succeeded()) {
            // A null domain is allowed; the ESR is still completed, just without one.
            esr.domain = event.result() as String?
            future.complete(esr)
        } else {
            logger.error("Error while load domain of ESR $esr", event.cause())
            future.fail(event.cause())
        }
    }
}

class GetLruVrfMapper : io.reactivex.functions.Function<MutableMap.MutableEntry<String, VrfValue>, JsonObject> {
    /**
     * The map key becomes vrf; port and secret come from the cached value.
     */
    override fun apply(entry: MutableMap.MutableEntry<String, VrfValue>): JsonObject = JsonObject()
            .put(JsonMsgLabel.vrf.name, entry.key)
            .put(JsonMsgLabel.port.name, entry.value.port)
            .put(JsonMsgLabel.secret.name, entry.value.secret)
}

class GetLruVrfCollectInit : Callable<JsonArray> {
    /**
     * A fresh array for each collect, so replies never share one.
     */
    override fun call(): JsonArray = JsonArray()
}

class GetLruVrfAccumulator : io.reactivex.functions.BiConsumer<JsonArray, JsonObject> {
    override fun accept(list: JsonArray, vrf: JsonObject) {
        list.add(vrf)
    }
}

class GetLruVrfListConsumer(private val message: Message<JsonObject>) : io.reactivex.functions.Consumer<JsonArray> {
    override fun accept(list: JsonArray) {
        val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.success)
        // An empty cache replies with amount 0 and an empty data array.
        message.reply(reply.put(JsonMsgLabel.amount.name, list.size()).put(JsonMsgLabel.data.name, list))
    }
}
