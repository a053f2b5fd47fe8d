/*
 * The four defaults differ only in the database name at the end of their localhost:3306 MariaDB
 * URL. DEF_LIMIT (100) and DEF_OFFSET (0) are plain integer constants.
 */
package org.cyberix.softwlc.hazelcast.common

import io.vertx.core.json.JsonObject

/**
 * Default JDBC sections of the four databases, used when the main configuration lacks one.
 */
object DbConst {
    /**
     * Each call builds a new JsonObject, so the four defaults are separate instances rather than
     * one shared object.
     */
    private fun mariaDb(database: String): JsonObject = JsonObject()
            .put("url", "jdbc:mariadb://localhost:3306/$database")
            .put("driver_class", "org.mariadb.jdbc.Driver")
            .put("user", "root")
            .put("password", "")
            .put("max_pool_size", 10)

    val PCRF_DB_DEFAULT: JsonObject = mariaDb("cyberix_pcrf")
    val EMS_DB_DEFAULT: JsonObject = mariaDb("cyberix_ems")
    val RADIUS_DB_DEFAULT: JsonObject = mariaDb("radius")
    val SQL_AUTH_SRV_DEFAULT: JsonObject = mariaDb("auth_service")

    const val DEF_LIMIT = 100
    const val DEF_OFFSET = 0
}
