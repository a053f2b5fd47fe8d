package org.cyberix.softwlc.hazelcast.common

import com.hazelcast.core.MapLoader
import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.server.PcrfServer
import java.sql.DriverManager
import java.sql.ResultSet

/**
 * Loads the entries of a Hazelcast map by key from the database of a main configuration section;
 * nothing is loaded up front.
 */
abstract class JdbcMapLoader<K, V>(private val section: String, private val default: JsonObject) : MapLoader<K, V> {
    private val db: JsonObject by lazy { PcrfServer.loadConfig().getJsonObject(section, default) }

    /**
     * The first row of the query mapped by [row], or null when there is none.
     */
    protected fun <T> queryRow(sql: String, vararg params: Any?, row: (ResultSet) -> T): T? =
            DriverManager.getConnection(db.getString("url"), db.getString("user"), db.getString("password")).use { conn ->
                conn.prepareStatement(sql).use { statement ->
                    params.forEachIndexed { i, param -> statement.setObject(i + 1, param) }
                    statement.executeQuery().use { if (it.next()) row(it) else null }
                }
            }

    override fun loadAll(keys: Collection<K>): Map<K, V> = keys.mapNotNull { key -> load(key)?.let { key to it } }.toMap()

    override fun loadAllKeys(): Iterable<K> = emptyList()
}
