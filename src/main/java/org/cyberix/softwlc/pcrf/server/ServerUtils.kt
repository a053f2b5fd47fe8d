/*
 * Looks up the name of the domain whose parentId is 0 through a shared MySQL client built from the
 * sql.ems config, and returns "root" when no row or no value comes back.
 */
package org.cyberix.softwlc.pcrf.server

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.core.json.get
import io.vertx.rxjava.core.Vertx
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import rx.Single

object ServerUtils {

    fun loadRoot(vertx: Vertx, mainConfig: JsonObject): Single<String> {
        val config = mainConfig.getJsonObject("sql.ems", DbConst.EMS_DB_DEFAULT)
        val sqlClient = MySqlClientFactoryVersion2.createShared(
                vertx = vertx,
                mysqlConfig = config,
                name = "sql.ems")

        return sqlClient.rxQuerySingleWithParams(
                    "SELECT name FROM DOMAINS WHERE parentId=?",
                    JsonArray().add(0))
                .map { it?.get<String>(0) ?: "root" }
                .doAfterTerminate{sqlClient.close()}
    }
}
