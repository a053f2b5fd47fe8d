package org.cyberix.softwlc.hazelcast.mysql

import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.common.JdbcMapLoader

/**
 * The mysqlNas map: NAS ip to its record in the NAS table of the radius database.
 */
class NasMapLoader : JdbcMapLoader<String, NasValue>("radius", DbConst.RADIUS_DB_DEFAULT) {
    override fun load(key: String): NasValue? =
            queryRow("SELECT secret, use_vrf FROM nas WHERE nasname=?", key) { NasValue(it.getString(1), it.getBoolean(2)) }
}
