/*
 * Probes four MySQL databases (radius, auth service, ems, pcrf) by creating a shared client for
 * each and closing it again. Each client's settings come from that database's key in the main
 * configuration, or from the matching DbConst default when the key is absent. Each private check
 * turns the outcome of that creation into a Vert.x future: it fails if createShared throws, and
 * completes otherwise. The client is never queried. checkConnections runs all four checks and
 * exposes their combined result as one Single.
 */
package org.cyberix.softwlc.pcrf.server

import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.CompositeFuture
import io.vertx.rxjava.core.Future
import io.vertx.rxjava.core.Vertx
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.trylib.Try
import rx.Single

/**
 * Вспомогательный класс для проверки соединения с базой данных
 */
class CheckerDb (private val vertx: Vertx, private val mainConfig: JsonObject){
    private val logger = LoggerFactory.getLogger(CheckerDb::class.java)

    /**
     * Fails with the exception that createShared threw, logging it first. Otherwise it closes the
     * new client and completes.
     */
    private fun checkPcrfDb(): Future<Unit> = Future.future<Unit>().also { future ->
        Try {
            MySqlClientFactoryVersion2.createShared(vertx, mainConfig.getJsonObject("sql.pcrf",DbConst.PCRF_DB_DEFAULT),"sql.pcrf")
        }.fold({
            logger.error("Not connection to cyberix-pcrf db {}", it)
            future.fail(it)
        },{
            // The client only has to prove that it can be created, so it is closed straight away.
            it.close()
            future.complete()
        })
    }

    /**
     * Same pattern as checkPcrfDb, using the "sql.ems" key.
     */
    private fun checkEmsDb(): Future<Unit> = Future.future<Unit>().also { future ->
        Try {
            MySqlClientFactoryVersion2.createShared(vertx, mainConfig.getJsonObject("sql.ems",DbConst.EMS_DB_DEFAULT),"sql.ems")
        }.fold({
            logger.error("Not connection to ems-db {}", it)
            future.fail(it)
        },{
            it.close()
            future.complete()
        })
    }

    /**
     * Same pattern, using the "radius" key.
     */
    private fun checkRadiusDb(): Future<Unit> = Future.future<Unit>().also { future ->
        Try {
            MySqlClientFactoryVersion2.createShared(vertx, mainConfig.getJsonObject("radius",DbConst.RADIUS_DB_DEFAULT),"radius")
        }.fold({
            logger.error("Not connection to radius-db {}", it)
            future.fail(it)
        },{
            it.close()
            future.complete()
        })
    }

    /**
     * Same pattern, using the "sql.auth.service" key.
     */
    private fun checkAuthServiceDb(): Future<Unit> = Future.future<Unit>().also {  future ->
        Try {
            MySqlClientFactoryVersion2.createShared(vertx, mainConfig.getJsonObject("sql.auth.service",DbConst.SQL_AUTH_SRV_DEFAULT),"sql.auth.service")
        }.fold({
            logger.error("Not connection to auth-service-db {}", it)
            future.fail(it)
        },{
            it.close()
            future.complete()
        })
    }

    /**
     * All four checks start when their futures are built as arguments. CompositeFuture.all
     * succeeds only if every check succeeds, and it fails on the first failure. The composite
     * value is dropped, leaving Single<Unit>. A failing database is logged twice: once by its own
     * check and once here.
     */
    fun checkConnections(): Single<Unit> = Future.future<Unit>().also { future ->
        CompositeFuture.all(checkRadiusDb(),checkAuthServiceDb(),checkEmsDb(),checkPcrfDb()).rxSetHandler().subscribe({
            future.complete()
        }, {
            logger.error("Check connection failed {}", it)
            future.fail(it)
        })
    }.rxSetHandler()
}
