package org.cyberix.softwlc.pcrf.hazelcast.vrf

import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.common.JdbcMapLoader

/**
 * The vrf map: VRF name to its port and secret in the pcrf database.
 */
class VrfMapLoader : JdbcMapLoader<String, VrfValue>("sql.pcrf", DbConst.PCRF_DB_DEFAULT) {
    override fun load(key: String): VrfValue? =
            queryRow("SELECT port, secret FROM vrf WHERE name=?", key) { VrfValue(it.getInt(1), it.getString(2)) }
}
