/*
 * Runs a Vert.x verticle that reacts to shaper and SSID changes. It evicts cached shapers, finds
 * the dependent shaper domains in the PCRF MySQL database, walks the EMS device tree of those
 * domains and sends CoA domain-update commands to the ESR devices it finds there. A cluster
 * address takes ssidChanged, shaperChanged, shaperInserted, shaperDeleted and shaperEvict, and a
 * local-only address serves shaperGet and shaperEvictLocal. Most change handlers evict first,
 * reply to the caller and only then recompute the affected domains, so the caller does not wait
 * for device updates. Evictions are published back to the cluster address with a per-instance
 * sender id, so each instance can skip its own broadcasts; shaper loading, eviction and attribute
 * building come from the delegated IShaperCommon.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper

import com.hazelcast.core.ExecutionCallback
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap

import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.ext.sql.ResultSet
import io.vertx.rx.java.RxHelper
import io.vertx.rxjava.core.CompositeFuture as CompositeFutureRx
import io.vertx.rxjava.core.Future as FutureRx
import io.vertx.rxjava.core.eventbus.Message
import io.vertx.rxjava.ext.jdbc.JDBCClient
import io.vertx.rxjava.ext.sql.SQLConnection

import java.util.ArrayList
import java.util.StringTokenizer
import java.util.TreeMap
import java.util.TreeSet

import kotlin.streams.toList

import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.RandomTools
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.ems.IpPack
import org.cyberix.softwlc.pcrf.common.ems.SsidObj
import org.cyberix.softwlc.pcrf.common.ems.TreeObj
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2
import org.intellij.lang.annotations.Language

import rx.Observable

/**
 * Delegates every IShaperCommon member to the shaperCommon passed in. All lateinit fields below
 * are set at the top of start, before any consumer is registered, so no message handler can run
 * against an unset field.
 */
class ShaperCommandVerticle(shaperCommon: IShaperCommon):
        RadiusVerticleVersion2(), IShaperCommon by shaperCommon {

    internal lateinit var logger : Logger

    /**
     * Shared JDBC client for the EMS database. It is read only through the device-tree queries
     * OBJ_AT_DOM and OBJ_AT_NOD.
     */
    private lateinit var sqlEms: JDBCClient

    /**
     * JDBC client for the PCRF database that holds the shapers and ssid_shapers tables queried by
     * the related-domain and SSID lookups.
     */
    internal lateinit var pcrfMysqlClient: JDBCClient

    /**
     * Hazelcast map of SSID values keyed by SSID name, SSID domain and AP domain. ssidChanged
     * evicts entries from it, and fillVlansOnly reads it asynchronously to build VLAN lists.
     */
    private lateinit var mysqlSsidMap: IMap<SsidKey, SsidValue>

    /**
     * Options used for every domain-update CoA send; the data-tunnel location send uses the
     * default options instead.
     */
    internal lateinit var coaDeliveryOptions: DeliveryOptions

    /**
     * Random ten-character id stamped on each published shaperEvict command. shaperEvictPublish
     * uses it to recognise and skip broadcasts that came from this instance, and a fresh id is
     * made on every start.
     */
    private lateinit var senderId: String

    override fun start(startFuture: Future<Void>) {
        logger = LoggerFactory.getLogger(ShaperCommandVerticle::class.java)

        // Uses the first Hazelcast instance already running in this JVM. If none exists, next() on
        // the empty iterator throws and start fails.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        mysqlSsidMap = hazelcast.getMap("mysqlSsid")

        // The config section name is also passed as the client name, and the DbConst defaults are
        // used when that section is missing from the config.
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT),
                "sql.pcrf")

        sqlEms = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("sql.ems", DbConst.EMS_DB_DEFAULT),
                "sql.ems")

        coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config())
        senderId = RandomTools.createRandomText(10)

        // Each consumer registration completes its own future. start succeeds only when both
        // registrations succeed, and it fails with the cause of a failed registration.
        val serviceCommandFuture = Future.future<Void>()
        // Cluster-wide consumer: a message published to this address reaches every instance's
        // consumer, which is how shaperEvict broadcasts spread across the cluster.
        vertx.eventBus().consumer<JsonObject>("shaper.verticle.json") {
            processMessageJson(it)
        }.completionHandler {
            if (it.succeeded()) {
                serviceCommandFuture.complete()
            } else {
                logger.error("Error while open consumer {}", it.cause(), "shaper.verticle.json")
                serviceCommandFuture.fail(it.cause())
            }
        }
        
        val localServiceCommandFuture = Future.future<Void>()
        // Local consumer: only senders inside this Vert.x instance can reach shaperGet and
        // shaperEvictLocal.
        vertx.eventBus().localConsumer<JsonObject>("shaper.verticle.local") {
            processMessageLocal(it)
        }.completionHandler { 
            if (it.succeeded()) {
                localServiceCommandFuture.complete()
            } else {
                logger.error("Error while open consumer {}", it.cause(), "shaper.verticle.local")
                localServiceCommandFuture.fail(it.cause())
            }
        }

        CompositeFuture.all(serviceCommandFuture, localServiceCommandFuture).setHandler {
            if (it.succeeded()) {
                logger.error("Started. Version: {}", javaClass.`package`.implementationVersion)
                startFuture.complete()
            } else {
                startFuture.fail(it.cause())
            }
        }
    }

    /**
     * Dispatches on the command field, and each branch returns, so exactly one handler runs per
     * message. An unknown or missing command fails the message with the unexpectedCommand code and
     * carries the encoded status JSON as the failure text.
     */
    private fun processMessageJson(message: Message<JsonObject>) {
        val request = message.body()

        println("Message: $request")

        // обрабатываем JSON пакеты
        val commandStr = request.getString(JsonMsgLabel.command.name)
        when {
            commandStr == PcrfCommand.ssidChanged.name -> {
                msgSsidChanged(message)
                return
            }
            commandStr == PcrfCommand.shaperChanged.name -> {
                shaperChanged(message)
                return
            }
            commandStr == PcrfCommand.shaperInserted.name -> {
                shaperInserted(message)
                return
            }
            commandStr == PcrfCommand.shaperDeleted.name -> {
                shaperDeleted(message)
                return
            }
            commandStr == PcrfCommand.shaperEvict.name -> {
                shaperEvictPublish(message)
                return
            }
            else -> {
                val reply = JsonObject()
                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr,
                        "shaper.verticle.json")
                logger.error(reply.encodePrettily())
                message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
            }
        }
    }

    /**
     * Publishes an eviction for the other instances, evicts locally and replies success whatever
     * the eviction outcome. Then, unless subCommand is shaperEvict, it recomputes every shaper
     * domain at or below apDomain. A missing ap_domain fails the message with
     * mandatoryParamNotFound and does nothing else.
     */
    private fun shaperChanged(message: Message<JsonObject>) {
        val request = message.body()
        val apDomain = request.getString(JsonMsgLabel.ap_domain.name)
        if (apDomain == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger,
                    JsonMsgLabel.ap_domain.name)
            return
        }
        val subCmd = request.getString(JsonMsgLabel.subCommand.name)

        publishShaperEvict(apDomain)
        evictShaper(apDomain).setHandler {
            logger.debug("Shaper $apDomain evicted with children, success: ${it.succeeded()}")
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
            // A subCommand of shaperEvict turns the request into a pure cache clear plus
            // broadcast, with no device updates.
            if (PcrfCommand.shaperEvict.name == subCmd) {
                return@setHandler
            }

            updateRelatedShapers(listOf(apDomain))
        }
    }

    /**
     * Same evict, broadcast and reply sequence as shaperChanged, but the follow-up collects the
     * devices of the inserted domain instead of recomputing related domains.
     */
    private fun shaperInserted(message: Message<JsonObject>) {
        val request = message.body()
        val apDomain = request.getString(JsonMsgLabel.ap_domain.name)
        if (apDomain == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger,
                    JsonMsgLabel.ap_domain.name)
            return
        }
        val subCmd = request.getString(JsonMsgLabel.subCommand.name)

        publishShaperEvict(apDomain)
        evictShaper(apDomain).setHandler {
            logger.debug("Shaper $apDomain evicted with children, success: ${it.succeeded()}")
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
            if (PcrfCommand.shaperEvict.name == subCmd) {
                return@setHandler
            }

            processShaperInserted(apDomain)
        }
    }

    /**
     * Same evict, broadcast and reply sequence as shaperChanged; the follow-up pushes empty domain
     * updates to the ESRs of the deleted domain.
     */
    private fun shaperDeleted(message: Message<JsonObject>) {
        val request = message.body()
        val apDomain = request.getString(JsonMsgLabel.ap_domain.name)
        if (apDomain == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound,
                    message, null,
                    logger,
                    JsonMsgLabel.ap_domain.name)
            return
        }
        val subCmd = request.getString(JsonMsgLabel.subCommand.name)

        publishShaperEvict(apDomain)
        evictShaper(apDomain).setHandler {
            logger.debug("Shaper $apDomain evicted with children, success: ${it.succeeded()}")
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
            if (PcrfCommand.shaperEvict.name == subCmd) {
                return@setHandler
            }

            processShaperDeleted(apDomain)
        }
    }

    /**
     * The related domains are looked up and logged only. The empty CoA goes to the deleted
     * domain's ESRs both when the lookup succeeds and when it fails.
     */
    private fun processShaperDeleted(apDomain: String) {
        logger.debug("processShaperDeleted for {}", apDomain)
        searchRelatedShapers(listOf(apDomain))
                .rxSetHandler()
                .subscribe({
                    val domains = getTreeSetFromCompositeFuture(it)
                    logger.debug("Related domains for deleted shaper {}: {}", apDomain, domains)
                    sendEmptyCoADomainUpdate(apDomain)
                }) {
                    logger.error("Error while search related domains for deleted shaper $apDomain", it)
                    sendEmptyCoADomainUpdate(apDomain)
                }
    }

    /**
     * Пробегаем по CompositeFuture и создаем итоговый список измененных доменов.
     * Списки из комплексного компаунда объединяются в один.
     * Обратите внимание на итоговый список если в одном из компаунд события
     * произошла не успешная развязка фьчер. Кейс актуален при падении коннекта.
     */
    internal fun getTreeSetFromCompositeFuture(event: CompositeFutureRx): TreeSet<String> {
        // Merges the sorted set from each slot of the composite into one sorted set, skipping
        // slots that hold null. Example: slots {area, a.area} and {b.area} give {a.area, area,
        // b.area}.
        val set = TreeSet<String>()
        // For a composite of zero futures the range 0..-1 is empty, so the result is an empty set.
        for (i in 0..(event.result().size() - 1)) {
            if (event.result().resultAt<Any>(i) != null) {
                val result = event.result().resultAt<TreeSet<String>>(i)
                logger.debug("Future {} complete; return: {}", i, result)
                set.addAll(result)
            }
        }
        return set
    }

    /**
     * Finds every shaper domain at or below each changed domain and, if any are found, reloads
     * their device trees and pushes CoA domain updates. Because the search uses all(), one failed
     * query drops the whole batch and only logs an error.
     */
    internal fun updateRelatedShapers(changedList : Collection<String>) {
        searchRelatedShapers(changedList)
                .rxSetHandler()
                .subscribe({
                    logger.debug("CompositeFuture handle success='{}'", it.succeeded())
                    // Меняем все зависимые домены указав при этом конкретные точки доступа
                    val domains = getTreeSetFromCompositeFuture(it)
                    // Skips the EMS connection entirely when no shaper domains were found.
                    if (domains.isNotEmpty()) {
                        processDomainsForTunnelUpdateLocation(domains)
                    } else {
                        logger.debug("Empty list of changed domains")
                    }
                }) {
                    logger.error("Error while search related domains for $changedList", it)
                }
    }

    /**
     * ПОИСК СВЯЗАННЫХ ДОМЕНОВ
     *
     */
    private fun searchRelatedShapers(changedList : Collection<String>): CompositeFutureRx {
        // Builds one future per changed domain and combines them with all(). Each future completes
        // with the sorted set of matching ap_domain values, which is the slot type
        // getTreeSetFromCompositeFuture casts back to.
        val futures = ArrayList<FutureRx<Any>>()

        for (apDomain in changedList) {
            val fut = FutureRx.future<Any>()
            futures.add(fut)

            // Binds an exact match and LIKE '%.domain'. For domain 'area' this matches rows
            // 'area', 'x.area' and 'a.b.area', but not 'xarea', because the pattern requires a dot
            // before the name.
            val regexParams = JsonArray().add(apDomain).add("%.$apDomain")

            /**
             * Ищем shaper для самого домена и всех вложенных в него доменов,
             * результат запроса складываем в отдельный фьюч
             */
            pcrfMysqlClient.rxQueryWithParams(LOAD_RELATED_SHAPERS_DOMAINS, regexParams)
                    .subscribeOn(RxHelper.blockingScheduler(vertx.delegate))
                    .observeOn(RxHelper.blockingScheduler(vertx.delegate))
                    .flatMapObservable { Observable.from(it.results) }
                    .filter { it.size() > 0 }
                    .flatMap { Observable.from(it) }
                    .map { it as? String }
                    .filter { !it.isNullOrEmpty() }
                    .toList()
                    .subscribe({
                        logger.debug("Complete '{}' of {} futures with result '{}'", fut, futures.size, it)
                        // Null and empty column values were dropped above, so the set holds only
                        // non-empty domain names and no duplicates.
                        fut.complete(TreeSet(it))
                    }, {
                        logger.error("Error while search related domains for '{}'", it, apDomain)
                        // A failed query fails only this slot, but that makes the all() composite
                        // fail as well.
                        fut.fail(it)
                    })
        }

        logger.debug("Return CompositeFuture with {} futures", futures.size)
        // With an empty changedList the composite has no futures and completes successfully at
        // once.
        return CompositeFutureRx.all(futures)
    }

    /**
     * Checks the required fields in an already-settled future. It fails with the name of the first
     * missing field, checking ssid_name before ssid_domain, and otherwise completes with name,
     * domain and the optional ap_domain.
     */
    private fun validateSsidChange(request: JsonObject): FutureRx<Triple<String, String, String?>> {
        val future = FutureRx.future<Triple<String, String, String?>>()

        val ssidName = request.getString(JsonMsgLabel.ssid_name.name)
        if (ssidName == null) {
            future.fail(JsonMsgLabel.ssid_name.name)
            return future
        }
        val ssidDomain = request.getString(JsonMsgLabel.ssid_domain.name)
        if (ssidDomain == null) {
            future.fail(JsonMsgLabel.ssid_domain.name)
            return future
        }
        val apDomain = request.getString(JsonMsgLabel.ap_domain.name)

        future.complete(Triple(ssidName, ssidDomain, apDomain))
        return future
    }

    /**
     * Replies success as soon as the fields are present, before any cache or shaper work, so the
     * reply confirms only that the request was well formed. A failure reply carries the missing
     * field name as its text.
     */
    private fun msgSsidChanged(message: Message<JsonObject>) {
        validateSsidChange(message.body()).rxSetHandler().subscribe({ triple ->
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
            ssidChanged(triple)
        }) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, it.message)
        }
    }
    
    /**
     * Clears the cached SSID entries, finds every shaper that uses this SSID, evicts and
     * broadcasts each of those shapers, and once all evictions settle recomputes the related
     * domains.
     */
    private fun ssidChanged(triple: Triple<String, String, String?>) {
        val ssidName = triple.first
        val ssidDomain = triple.second
        val apDomain = triple.third
        
        // удаляем SSID из кэша
        if (null != apDomain) {
            mysqlSsidMap.evict(SsidKey(ssidName, ssidDomain, apDomain))
        } else {
            mysqlSsidMap.entries.filter {
                val key = it.key
                key.domain == ssidDomain && key.ssid == ssidName
            }.forEach {
                mysqlSsidMap.evict(it.key)
            }
        }

        //список futures, которые используются для очистки кэша
        val evictionFutures = ArrayList<FutureRx<Any>>()
        // The query is built by appending the AP filter, so the parameters are SSID name, SSID
        // domain and, only when present, ap_domain, in that order.
        var sqlQuery = LOAD_SHAPERS_BY_SSID
        val sqlQueryParams = JsonArray().add(ssidName).add(ssidDomain)
        if (null != apDomain) {
            sqlQuery += LOAD_SHAPERS_AP_DOMAIN_FILTER
            sqlQueryParams.add(apDomain)
        }
        // When no rows match, the filter drops the list and toList emits an empty one. The
        // eviction composite then has no futures and completes, and updateRelatedShapers ends with
        // its empty-list log.
        pcrfMysqlClient.rxQueryWithParams(sqlQuery, sqlQueryParams).toObservable()
                .map { it.results }
                .filter { it.isNotEmpty() }
                .subscribeOn(RxHelper.blockingScheduler(vertx.delegate))
                .observeOn(RxHelper.blockingScheduler(vertx.delegate))
                .flatMap { Observable.from(it) }
                .map { it.getString(0) }
                .filter { !it.isNullOrEmpty() }
                .toList()
                .map { it.toTreeSet() }
                .subscribe({ domains ->
                    domains.forEach { evictionFutures.add(evictShaperAndPublish(it)) }
                    // setHandler runs whether the evictions succeed or fail, so related shapers
                    // are recomputed even when some evictions failed.
                    CompositeFutureRx.all(evictionFutures).setHandler {
                        updateRelatedShapers(domains)
                    }
                },{
                    logger.error("Error while search domains with SSID '{}@{}'", it, ssidName, ssidDomain)
                })

    }

    /**
     * Evicts locally first and broadcasts only after a successful eviction. The returned future
     * fails with the eviction cause, or completes once the publish future, which is already
     * complete, reports back.
     */
    internal fun evictShaperAndPublish(apDomain: String): FutureRx<Any> {
        val future = FutureRx.future<Any>()
        evictShaper(apDomain).setHandler {
            if (it.failed()) {
                val cause = it.cause()
                logger.error("Eviction failed for $apDomain", cause)
                future.fail(cause)
                return@setHandler
            }
            publishShaperEvict(apDomain).rxSetHandler().subscribe({
                future.complete()
            }) {
                logger.error("Eviction failed for $apDomain", it)
                future.fail(it)
            }
        }
        return future
    }

    /**
     * Sorted, de-duplicated copy, so domains returned by several rows are processed once each, in
     * natural string order.
     */
    internal fun <T> Iterable<T>.toTreeSet() : TreeSet<T> = toCollection(TreeSet<T>())

    /**
     * Собираем устройства домена шейпера и ESR, используемые для настройки туннеля.
     */
    internal fun processShaperInserted(apDomain: String) {
        // Maps each tunnel IP found under the inserted domain to that domain. The recursive walk
        // fills it, and it is only logged when the walk ends and the connection is closed.
        val weps = TreeMap<String, String>()
        sqlEms.rxGetConnection().subscribe({ conn ->
            val future = Future.future<Void>()
            // The recursive queries below all share this one connection, so it is closed only in
            // this handler, which runs after every level of the walk has settled.
            future.setHandler {
                conn.close()
                logger.debug("Devices found at {}: {}", apDomain, weps)
            }
            // Starts the walk with the domain's direct children; each NODE row among them triggers
            // a deeper query.
            conn.rxQueryWithParams(OBJ_AT_DOM, JsonArray().add(apDomain)).subscribe({
                processObjectResults(it, future, apDomain, weps, conn)
            }) {
                logger.error("Error while load objects at domain " + apDomain, it)
                future.fail(it)
            }
        }) {
            logger.error("Can't init MySQL connection to process shaper changed " + apDomain, it)
        }
    }

    /**
     * Rows follow the tree query layout: 0 id, 1 type, 2 name, 3 tunnel IP, 4 ESR mode. Keeps WEP
     * rows (any case) that have a tunnel IP and an ESR mode other than none, and maps the IP to
     * parentDomain, overwriting an earlier entry for the same IP.
     */
    private fun searchWepDivices(set: ResultSet, weps: TreeMap<String, String>, parentDomain: String) {
        set.results.stream()
                .filter { row -> "WEP".equals(row.getString(1), ignoreCase = true) && row.getString(3) != null }
                .filter { node ->
                    val esrMode = node.getString(4)
                    esrMode != null && !esrMode.equals("none", ignoreCase = true)
                }
                .forEach {
                    weps.put(it.getString(3), parentDomain)
                }
    }

    /**
     * Same WEP filter as the map variant, but it stores a TreeObj built from id, type, name and
     * tunnel IP, keyed by the tunnel IP.
     */
    private fun searchWepDivices(set: ResultSet, tree: TreeMap<String, TreeObj>, shapingDomain: String,
                                 treeObjDomain: String) {
        set.results.stream()
                .filter { row -> "WEP".equals(row.getString(1), ignoreCase = true) && row.getString(3) != null }
                .filter { node ->
                    val esrMode = node.getString(4)
                    esrMode != null && !esrMode.equals("none", ignoreCase = true)
                }
                .forEach {
                    tree.put(it.getString(3), TreeObj(it.getLong(0), it.getString(1), it.getString(2), it.getString(3)))
                }
    }

    /**
     * Keeps ESR rows (any case) that have a non-empty tunnel IP and any non-null ESR mode,
     * including none. It runs after the WEP search, so putIfAbsent leaves a WEP that was already
     * stored for the same IP in place.
     */
    private fun searchClientEsr(set: ResultSet, weps: TreeMap<String, String>, parentDomain: String) {
        set.results.stream()
                .filter { ti -> ESR.equals(ti.getString(1), ignoreCase = true) }
                .filter { ti -> !ti.getString(3).isNullOrEmpty() }
                .filter { ti -> ti.getString(4) != null }
                .forEach {
                    weps.putIfAbsent(it.getString(3), parentDomain)
                }
    }

    /**
     * Stores the ESR under the constant type, so later case-insensitive ESR filters match it. An
     * IP already held by a WEP keeps its WEP entry.
     */
    private fun searchClientEsr(set: ResultSet, tree: TreeMap<String, TreeObj>, shapingDomain: String,
                                treeObjDomain: String) {
        set.results.stream()
                .filter { ti -> ESR.equals(ti.getString(1), ignoreCase = true) }
                .filter { ti -> !ti.getString(3).isNullOrEmpty() }
                .filter { ti -> ti.getString(4) != null }
                .forEach {
                    tree.putIfAbsent(it.getString(3), TreeObj(it.getLong(0), ESR, it.getString(2), it.getString(3)))
                }
    }

    /**
     * Собираем WEP и клиентские ESR из результата, для вложенных узлов
     * выполняем поиск рекурсивно.
     */
    internal fun processObjectResults(set: ResultSet?, parentFuture: Future<Void>, parentDomain: String,
                                      weps: TreeMap<String, String>, conn: SQLConnection) {

        // Collects devices at one tree level and descends into each NODE row on the same
        // connection. join() waits for failed children as well as successful ones, so one broken
        // branch never stops the walk from finishing; a level with no NODE rows joins an empty
        // list and completes at once.
        val futures = ArrayList<Future<*>>()
        if (set == null || set.results == null || set.results.isEmpty()) {
            logger.debug("No objects found")
        } else {
            logger.debug("Result list: {}", set.results)
            searchWepDivices(set, weps, parentDomain)
            searchClientEsr(set, weps, parentDomain)

            set.results.stream()
                    .filter { row -> NODE.equals(row.getString(1), ignoreCase = true) }
                    .forEach { node ->
                        val fut = Future.future<Void>()
                        futures.add(fut)
                        // Children are loaded with OBJ_AT_NOD by the node id in column 0. Devices
                        // at every depth are recorded against the original parentDomain.
                        conn.rxQueryWithParams(OBJ_AT_NOD, JsonArray().add(node.getLong(0))).subscribe({
                            processObjectResults(it, fut, parentDomain, weps, conn)
                        }) {
                            logger.error("Error while load objects of node {}", it, node.getLong(0))
                            fut.fail(it)
                        }
                    }
        }

        // parentFuture is completed successfully whatever the children's outcomes, so the
        // top-level handler always runs and closes the connection.
        CompositeFuture.join(futures).setHandler {
            parentFuture.complete()
        }
    }

    /**
     * Собираем WEP и клиентские ESR из результата, для вложенных узлов
     * выполняем поиск рекурсивно.
     *
     * Складываем все результаты в предоставленный tree
     */
    internal fun processObjectForTunnelUpdateLocation(set: ResultSet?, parentFuture: Future<TreeMap<String, TreeObj>>,
                                                      shapingDomain: String,
                                                      treeObjDomain: String,
                                                      tree: TreeMap<String, TreeObj>, conn: SQLConnection) {
        // Every level writes into the single tree map passed down, and parentFuture completes with
        // that same map, so the top-level future carries every WEP and ESR found below the domain,
        // keyed by tunnel IP.
        val futures = ArrayList<Future<*>>()
        if (set == null || set.results == null || set.results.isEmpty()) {
            logger.debug("No objects found")
        } else {
            logger.debug("Result list: {}", set.results)
            searchWepDivices(set, tree, shapingDomain, treeObjDomain)
            searchClientEsr(set, tree, shapingDomain, treeObjDomain)

            set.results.stream()
                    .filter { row -> NODE.equals(row.getString(1), ignoreCase = true) }
                    .forEach { node ->
                        val fut = Future.future<TreeMap<String, TreeObj>>()
                        futures.add(fut)
                        conn.rxQueryWithParams(OBJ_AT_NOD, JsonArray().add(node.getLong(0))).subscribe({
                            processObjectForTunnelUpdateLocation(it, fut, shapingDomain, shapingDomain, tree, conn)
                        }) {
                            logger.error("Error while load objects of node {}", it, node.getLong(0))
                            fut.fail(it)
                        }
                    }
        }

        // Completing with the shared map rather than a per-level result is what lets
        // coordinateFutures read the whole tree from the top-level future alone.
        CompositeFuture.join(futures).setHandler {
            parentFuture.complete(tree)
        }
    }

    /**
     * Asks the subnets verticle to clean the subnets of the given AP id. The returned future
     * completes when a reply or a delivery failure arrives and is never failed.
     */
    internal fun cleanSubnetsForAp(nodeId: Int): FutureRx<Unit> {
        val future = FutureRx.future<Unit>()
        val command = JsonObject()
        command.put(JsonMsgLabel.command.name, PcrfCommand.cleanSubnetsForAp.name)
        command.put(JsonMsgLabel.ap_id.name, nodeId)
        vertx.eventBus().send<JsonObject>("subnets.verticle", command) {
            future.complete()
        }

        return future
    }

    /**
     * Opens one EMS connection and starts one tree walk per domain, each with a fresh TreeMap,
     * then hands the futures to coordinateFutures, which owns closing the connection. If no
     * connection can be obtained, the failure is only logged.
     */
    private fun processDomainsForTunnelUpdateLocation(list: Collection<String>) {
        sqlEms.rxGetConnection()
                .subscribe({ conn ->
                    val futures = ArrayList<Future<TreeMap<String, TreeObj>>>()
                    // Futures are appended in the collection's iteration order, which
                    // coordinateFutures relies on to pair each future with its domain by index.
                    list.forEach { domain ->
                        val fut = Future.future<TreeMap<String, TreeObj>>()
                        futures.add(fut)
                        conn.rxQueryWithParams(OBJ_AT_DOM, JsonArray().add(domain)).subscribe({
                            processObjectForTunnelUpdateLocation(it, fut, domain, domain, TreeMap(), conn)
                        }) {
                            logger.error("Error while load objects at domain " + domain, it)
                            fut.fail(it)
                        }
                    }
                    coordinateFutures(list, conn, futures)
                }) {
            logger.error("Can't init MySQL connection", it)
        }
    }

    // Дожидаемся загрузки деревьев всех доменов и отправляем обновление на найденные ESR
    internal fun coordinateFutures(list: Collection<String>, conn: SQLConnection,
                                   futures: ArrayList<Future<TreeMap<String, TreeObj>>>) {
        // Waits for every walk, failed or not, before closing the shared connection. Then each ESR
        // in each successfully loaded tree receives a CoA domain update for its domain; a failed
        // domain is only logged.
        GenericCompositeFuture.join(futures).setHandler {
            conn.close()
            // The i-th domain is paired with futures[i]. This holds because the list is iterated
            // in the same order here as when the futures were built.
            list.forEachIndexed { i, domain ->
                val fut = futures[i]
                if (fut.succeeded()) {
                    fut.result().values
                            .filter { obj -> ESR.equals(obj.type, ignoreCase = true) }
                            .forEach { esr -> sendCoaDomainUpdate(domain, EsrObj(esr.id!!, esr.name, esr.ip)) }
                } else {
                    logger.error("Error while load tree for domain " + domain, fut.cause())
                }
            }
        }
    }

    /**
     * Treats three specific error codes as invalid responses and every other code, success or not,
     * as valid.
     */
    internal fun isValidResponseStatus(code : Int): Boolean {
        return when (code) {
            PcrfErrorCode.dataTunnelBackupStatus.code -> false
            PcrfErrorCode.domainRadiusNotConfigured.code -> false
            PcrfErrorCode.dataTunnelRadiusNotConfigured.code -> false
            else -> true
        }
    }

    // Для каждого ESR домена формируем список GRE-локаций по vlan из SSID
    internal fun processShaperDomainAps(treeWeps: Map<String, TreeObj>, shapingDomain: String,
                                        ssidArray: List<SsidObj>, conn: SQLConnection) : Observable<DomainPack> {
        // Builds one ApPack per ESR in the tree, holding one GRE location per SSID VLAN, and emits
        // them all as a single DomainPack. Example: an ESR with id 12 and VLANs 10 and 20 gives
        // NODE.12.10 and NODE.12.20.
        val objs = treeWeps.values
                .stream()
                .filter { it.type.equals(ESR, ignoreCase = true) }
                .toList()
        return Observable.from(objs)
                .map { e ->
                    logger.debug("Process ESR {}", e)
                    // The future is completed immediately, so the flatMap below resolves
                    // synchronously. Repeated VLANs collapse into one location in the TreeSet.
                    val future = FutureRx.future<ApPack>()
                    val avpair = TreeSet<String>()
                    ssidArray.forEach { ssid ->
                        avpair.add(getGRELocation(e.id!!.toInt(), ssid.vlan))
                    }
                    future.complete(ApPack(e, avpair))
                    future
                }
                .flatMap {
                    it.rxSetHandler().toObservable()
                }
                .collect({
                    mutableListOf<ApPack>()
                }, { list, pack -> list.add(pack) })
                .map { DomainPack(shapingDomain, it) }
    }

    /**
     * Turns a shaper's ssid_shaper_list into one SsidObj per VLAN by looking up each SSID in the
     * Hazelcast map. A null shaper, a missing list or an empty list each complete with an empty
     * list at once.
     */
    internal fun fillVlansOnly(shaper: JsonObject?): FutureRx<List<SsidObj>> {
        val future = FutureRx.future<List<SsidObj>>()
        if (shaper == null) {
            future.complete(emptyList())
        } else if (!shaper.containsKey(JsonMsgLabel.ssid_shaper_list.name)) {
            logger.debug("No ssid_shaper_list found. Return empty array")
            future.complete(emptyList())
        } else {
            val ssidListObj = shaper.getJsonObject(JsonMsgLabel.ssid_shaper_list.name)
            if (ssidListObj.fieldNames().isEmpty()) {
                logger.debug("Empty ssid_shaper_list found. Return empty array")
                future.complete(emptyList())
            } else {
                val futures = ArrayList<Future<List<SsidObj>>>()
                // SSID entries without a non-empty ssid_domain are skipped and get no future.
                ssidListObj.fieldNames().filter {
                    val ssidDomain = ssidListObj.getJsonObject(it).getString(JsonMsgLabel.ssid_domain.name)
                    ssidDomain != null && ssidDomain.isNotEmpty()
                }.forEach {ssidName ->
                    val fut = Future.future<List<SsidObj>>()
                    futures.add(fut)
                    val ssidDomain = ssidListObj.getJsonObject(ssidName).getString(JsonMsgLabel.ssid_domain.name)
                    // ap_domain is read from the list object itself rather than from the per-SSID
                    // entry, and it may be null, which becomes part of the lookup key.
                    val apDomain = ssidListObj.getString(JsonMsgLabel.ap_domain.name)
                    val key = SsidKey(ssidName, ssidDomain, apDomain)

                    // ищем SSID по ключу в hazelcast
                    val async = mysqlSsidMap.getAsync(key)
                    // andThen runs the callback when the asynchronous map read finishes. Each
                    // branch of that callback completes the future rather than failing it, so a
                    // bad SSID contributes an empty list.
                    async.andThen(asyncGetSsid(fut, ssidName, ssidDomain, apDomain))
                }

                logger.debug("Awaiting for {} futures finished", futures.size)
                val resFuture = GenericCompositeFuture.all(futures)
                resFuture.setHandler {
                    // Concatenates the per-SSID lists in future order. Example: SSIDs with VLANs
                    // [10, 20] and [30] give three SsidObj.
                    val ssidList = (0 until resFuture.result().size())
                            .flatMap { i -> resFuture.result().resultAt<List<SsidObj>>(i) }
                    logger.debug("Found {} SSID vlans for shaper {}", ssidList.size, shaper)
                    future.complete(ssidList)
                }
            }
        }
        return future
    }

    /**
     * Callback that turns a cached SsidValue into one SsidObj per comma-separated VLAN, using vrf
     * "1" when the value has none. A lookup error, a missing value or a VLAN string that fails
     * PcrfConst.VLAN_REG each complete the future with an empty list.
     */
    private fun asyncGetSsid(future: Future<List<SsidObj>>, ssidName: String, ssidDomain: String,
                             apDomain: String?) = object : ExecutionCallback<SsidValue> {
        override fun onFailure(t: Throwable?) {
            logger.error("Error while load SSID value ", t)
            future.complete(emptyList())
        }

        override fun onResponse(ssid: SsidValue?) {
            logger.debug("SSID value for {} = {}", SsidKey(ssidName, ssidDomain, apDomain), ssid)
            if (ssid != null) {
                val vlans = ssid.vlans
                val portal = ssid.portalName
                val vrf = ssid.vrf ?: "1"

                if (vlans != null && PcrfConst.VLAN_REG.matcher(vlans).matches()) {
                    val array = ArrayList<SsidObj>()
                    // Example: vlans "10,20" becomes two SsidObj with VLANs 10 and 20, sharing the
                    // same portal and vrf.
                    val tokenizer = StringTokenizer(vlans, ",")
                    while (tokenizer.hasMoreElements()) {
                        val vlan = Integer.parseInt(tokenizer.nextToken())
                        array.add(SsidObj(ssidName, ssidDomain, vlan, portal, vrf))
                    }
                    future.complete(array)
                } else {
                    val err = PcrfErrorCode.invalidVlanValue.getMsg(null, vlans, ssidName, ssidDomain)
                    logger.error(err)
                    future.complete(emptyList())
                }
            } else {
                logger.error("SSID value not found")
                future.complete(emptyList())
            }
        }
    }

    /**
     * Reads the domain's direct children from EMS without recursing into nodes, and sends each ESR
     * that has a tunnel IP a domain-update CoA with an empty avpair array. The connection is
     * closed before the sends on success and inside the error branch on failure, and send failures
     * are only logged.
     */
    internal fun sendEmptyCoADomainUpdate(domain: String) {

        logger.debug("Process '{}'", domain)

        sqlEms.rxGetConnection()
                .subscribe({ conn ->
                    conn.rxQueryWithParams(OBJ_AT_DOM, JsonArray().add(domain)).subscribe({ set ->
                        conn.close()
                        // Отправляем пустой набор атрибутов на все ESR домена
                        set.results
                                .filter { ESR.equals(it.getString(1), ignoreCase = true) && it.getString(3) != null }
                                .forEach { row ->
                                    val command = buildCoaDomainUpdateCmd(row.getString(3), JsonArray())
                                    vertx.eventBus().send<JsonObject>("bras.coa.executor.verticle", command,
                                            coaDeliveryOptions) {
                                        if (it.failed()) {
                                            logger.error("Error while send empty CoA to " + row.getString(3), it.cause())
                                        }
                                    }
                                }
                    }) {
                        conn.close()
                        logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_ems", it?.message ?: "UNKNOWN"), it)
                    }
                }) {
                    logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_ems", it?.message ?: "UNKNOWN"), it)
                }
    }

    /**
     * Builds the sendBrasCoa command with subCommand domainUpdate and type PERSONAL, addressed to
     * the ESR by nas_ip. Every caller sends it to bras.coa.executor.verticle with
     * coaDeliveryOptions.
     */
    internal fun buildCoaDomainUpdateCmd(ip: String, array: JsonArray) : JsonObject {
        logger.debug("Attr list: {}", array.list)

        return JsonObject()
                .put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
                .put(JsonMsgLabel.subCommand.name, CoaCmd.domainUpdate.name)
                .put(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)
                .put(JsonMsgLabel.avpair.name, array)
                .put(JsonMsgLabel.nas_ip.name, ip)
    }

    /**
     * Loads the shaper for apDomain and sends the ESR a domain-update CoA. When a shaper exists
     * the attributes come from fillAttributes; otherwise fillVlansOnly(null) completes with an
     * empty list, so the ESR gets an empty array. The future completes with the executor's reply
     * body or fails with the first error.
     */
    internal fun sendCoaDomainUpdate(apDomain: String, esr: EsrObj) : FutureRx<JsonObject> {
        val future = FutureRx.future<JsonObject>()

        logger.debug("Shapers can be changed at {}, {}", apDomain, esr)

        // Grab the local domain shaper for node
        loadShaper(apDomain).rxSetHandler()
                .subscribe({ shaper ->
                    if (null == shaper) {
                        logger.debug("Shaper not found for domain '{}' will created empty", apDomain)

                        // Если шейпера нет, то нужно скинуть на точки только через портал и влан
                        fillVlansOnly(null).rxSetHandler().subscribe({
                            val array = JsonArray(it)

                            val command = buildCoaDomainUpdateCmd(esr.ip, array)
                            vertx.eventBus().send<JsonObject>("bras.coa.executor.verticle", command,
                                    coaDeliveryOptions) {
                                if (it.succeeded()) {
                                    future.complete(it.result().body())
                                } else {
                                    logger.error("Generate empty shaper failed", it.cause())
                                    future.fail(it.cause())
                                }
                            }
                        }) {
                            logger.error("Error while send CoA to " + apDomain, it)
                            future.fail(it)
                        }

                        // Returning here keeps the attribute path below from running with a null
                        // shaper.
                        return@subscribe
                    }

                    // Generating list of attributes
                    fillAttributes(shaper, esr.id.toInt()).rxSetHandler().subscribe({ array ->
                        // Отправляем набор шейперов для домена к которому относится шейп
                        val command = buildCoaDomainUpdateCmd(esr.ip, array)
                        vertx.eventBus().send<JsonObject>("bras.coa.executor.verticle", command,
                                coaDeliveryOptions) {
                            if (it.succeeded()) {
                                future.complete(it.result().body())
                            } else {
                                logger.error("Error while send CoA to " + apDomain, it.cause())
                                future.fail(it.cause())
                            }
                        }
                    }) {
                        logger.error("Error while send CoA to " + apDomain, it)
                        future.fail(it)
                    }
                }) {
                    logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_ap", "Unknown error"), it)
                    future.fail(it)
                }

        return future
    }

    /**
     * Sends a dataTunnelUpLocation CoA that names the AP's IP in ap_ip and the ESR in nas_ip.
     * Unlike the domain updates it uses default delivery options, returns nothing and only logs
     * the outcome.
     */
    internal fun sendCoaDataTunnelLocationUpdate(esr: EsrObj, treeObj: TreeObj, avpair: JsonArray) {
        logger.debug("Send data-tunnel location update to $treeObj with vlans $avpair")
        val command = JsonObject()
                .put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
                .put(JsonMsgLabel.subCommand.name, CoaCmd.dataTunnelUpLocation.name)
                .put(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)
                .put(JsonMsgLabel.ap_ip.name, treeObj.ip)
                .put(JsonMsgLabel.avpair.name, avpair)
                .put(JsonMsgLabel.nas_ip.name, esr.ip)

        logger.debug("Create command to ESR {}: {}", esr.ip, command)
        vertx.eventBus()
                .send<JsonObject>("bras.coa.executor.verticle", command) {
                    if (it.succeeded()) {
                        logger.debug(it.result())
                    } else {
                        logger.error(it.cause())
                    }
                }
    }

    internal fun sendCoaDataTunnelCreate(wepPacks: List<IpPack>) {

        logger.debug("Send data-tunnel create to: {}", wepPacks)

        if (wepPacks.isEmpty()) {
            return
        }

        sqlEms.rxGetConnection()
                .subscribe({ conn ->
                    wepPacks.forEach { logger.debug("Data-tunnel create for {}", it) }
                    conn.close()
                }) {
                    logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_ems", it?.message ?: "UNKNOWN"), it)
                }
    }

    /**
     * Formats "NODE.<node>.<vlan>"; for example node 12 with vlan 100 gives NODE.12.100.
     */
    internal fun getGRELocation(node: Int, vlan: Int): String {
        return "NODE" + '.' + node + '.' + vlan
    }

    /**
     * Broadcasts shaperEvict with this instance's senderId to every consumer of the cluster
     * address, including this verticle, which then skips it by sender. publish gives no delivery
     * feedback, so the returned future is already complete.
     */
    internal fun publishShaperEvict(apDomain: String): FutureRx<Unit> {
        val future = FutureRx.future<Unit>()
        val command = JsonObject()
        command.put(JsonMsgLabel.command.name, PcrfCommand.shaperEvict.name)
        command.put(JsonMsgLabel.ap_domain.name, apDomain)
        command.put(JsonMsgLabel.sender.name, senderId)
        vertx.eventBus().publish("shaper.verticle.json", command)
        future.complete()
        return future
    }

    /**
     * Handles broadcast evictions. Messages from this instance and messages without ap_domain are
     * acknowledged without any work; other messages evict locally without republishing, so a
     * broadcast is never echoed on.
     */
    private fun shaperEvictPublish(message: Message<JsonObject>) {
        val request = message.body()
        // проверка sender для идентификации сообщений созданных локально
        val sender = request.getString(JsonMsgLabel.sender.name)
        // Comparing with the own senderId prevents a second eviction of a shaper that the
        // publishing handler already evicted.
        if (senderId == sender) {
            logger.debug("Shaper avicted locally, skip message")
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
            return
        }

        val apDomain = request.getString(JsonMsgLabel.ap_domain.name)
        if (apDomain == null) {
            logger.debug("Parameter ap_domain not found, skip message")
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
            return
        }
        
        evictShaper(apDomain).setHandler {
            logger.debug("Shapers evicted, success: ${it.succeeded()}")
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
        }
    }

    /**
     * Dispatcher for the local address. Unknown commands fail with unexpectedCommand, in the same
     * way as the JSON dispatcher.
     */
    private fun processMessageLocal(message: Message<JsonObject>) {
        val request = message.body()
        logger.debug("Message: {}", request)
        val commandStr = request.getString(JsonMsgLabel.command.name)
        when {
            commandStr == PcrfCommand.shaperGet.name -> {
                shaperGet(message)
                return
            }
            commandStr == PcrfCommand.shaperEvictLocal.name -> {
                shaperEvictLocal(message)
                return
            }
            else -> {
                val reply = JsonObject()
                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr,
                        "shaper.verticle.json")
                logger.error(reply.encodePrettily())
                message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
            }
        }
    }

    /**
     * Replies with the shaper JSON plus a success status. Both a missing name and a load error are
     * answered with a status object instead of failing the message, with mandatoryParamNotFound
     * and errorWhileGetShaper respectively.
     */
    private fun shaperGet(message: Message<JsonObject>) {
        val request = message.body()
        logger.debug("Message: {}", request)
        val name = request.getString(JsonMsgLabel.name.name)
        if (name == null) {
            val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.mandatoryParamNotFound,
                    JsonMsgLabel.name.name)
            return message.reply(reply)
        }
        loadShaper(name).rxSetHandler().map {
            // A missing shaper becomes an empty object, so the caller still receives a success
            // status, but with no shaper fields.
            val json = if (it == null) JsonObject() else it
            PcrfJsonTools.appendStatus(json, PcrfErrorCode.success)
        }.subscribe({
            message.reply(it)
        }) {
            logger.error(PcrfErrorCode.errorWhileGetShaper.getMsg(null, name), it)
            val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.errorWhileGetShaper, name)
            message.reply(reply)
        }
    }

    /**
     * Broadcasts and then evicts locally, replying success with evicted set to the eviction
     * result, which is null when the eviction failed. A missing name is answered with
     * mandatoryParamNotFound.
     */
    private fun shaperEvictLocal(message: Message<JsonObject>) {
        val request = message.body()
        logger.debug("Message: {}", request)
        val name = request.getString(JsonMsgLabel.name.name)
        if (name == null) {
            val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.mandatoryParamNotFound,
                    JsonMsgLabel.name.name)
            return message.reply(reply)
        }

        publishShaperEvict(name)
        evictShaper(name).setHandler {
            logger.debug("Shapers evicted, success: ${it.succeeded()}")
            val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.success)
            reply.put(JsonMsgLabel.evicted.name, it.result())
            message.reply(reply)
        }
    }

    internal data class EsrPack(val esr: EsrObj, val domainPack: DomainPack)

    /**
     * An ESR tree node together with the GRE location strings built for it by
     * processShaperDomainAps.
     */
    internal data class ApPack(val ap: TreeObj, val avpair : Set<String>)

    /**
     * Every ApPack built for one shaping domain; processShaperDomainAps emits one per call.
     */
    internal data class DomainPack(val shapingDomain: String, val aps: List<ApPack>)

    companion object {

        /**
         * Selects the children of every tree object whose Domain property equals the parameter.
         * Tunnel IP and ESR mode are joined as optional columns, which gives the five-column row
         * layout that the search helpers index into.
         */
        @Language("SQL")
        private const val OBJ_AT_DOM = """
            select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a
                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'
                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid in
                      (select pid from CYBERIX_OBJ_PROP where ename='Domain' and evalue=?)
        """

        private const val WIRELESS_DEV = "^(WEP|WOP|GenericAp)$"

        /**
         * Type names that are compared case-insensitively against column 1 of the tree rows.
         */
        private const val NODE = "NODE"

        private const val ESR = "ESR"

        //'id' Long, 'type' String, 'name' String, TunnelIP - String, EsrMode String
        @Language("SQL")
        private const val OBJ_AT_NOD = """select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a
                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'
                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid=?"""

        /**
         * поиск зависимых доменов (по нему ищутся связи для каждого элемента.
         * Вытаскиваем все домены при условии того что выбранный домен добавлен
         * условие записи ap_domain = ? ap_domain LIKE ? используется для поиска доменов которые заисят от areadб
         */
        private const val LOAD_RELATED_SHAPERS_DOMAINS = "" +
                "SELECT ap_domain FROM shapers " +
                "WHERE (ap_domain = ? OR ap_domain LIKE ?)"

        //поиск shaper по заданному ssid
        private const val LOAD_SHAPERS_BY_SSID = "" +
                "SELECT s.ap_domain " +
                "FROM shapers s " +
                "JOIN ssid_shapers ss ON s.id=ss.shaper_id " +
                "WHERE ss.ssid_name=? AND ss.ssid_domain=?"
        //условие по ap_domain, для поиска shaper по изменившемуся shaper
        private const val LOAD_SHAPERS_AP_DOMAIN_FILTER = " AND s.ap_domain=?"

        //проверка существования shaper по заданному домену
        private const val CHECK_SHAPER_EXISTS_BY_DOMAIN = "SELECT EXISTS(SELECT id FROM shapers WHERE ap_domain = ?)"
    }
}
