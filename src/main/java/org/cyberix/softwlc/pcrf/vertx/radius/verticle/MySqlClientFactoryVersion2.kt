package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.json.JsonObject
import io.vertx.rxjava.core.Vertx
import io.vertx.rxjava.ext.jdbc.JDBCClient
import java.sql.DriverManager

object MySqlClientFactoryVersion2 {

    /**
     * Opens one connection first, so an unreachable database throws here instead of at the
     * first query, then returns the client shared under [name].
     */
    fun createShared(vertx: Vertx, mysqlConfig: JsonObject, name: String): JDBCClient {
        DriverManager.getConnection(mysqlConfig.getString("url"), mysqlConfig.getString("user"),
                mysqlConfig.getString("password")).close()
        return JDBCClient.createShared(vertx, mysqlConfig, name)
    }
}
