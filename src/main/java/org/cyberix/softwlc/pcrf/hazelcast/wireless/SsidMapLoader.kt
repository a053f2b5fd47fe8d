package org.cyberix.softwlc.pcrf.hazelcast.wireless

import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.common.JdbcMapLoader

/**
 * The mysqlSsid map: an SSID of a domain, for one AP domain or (apDomain null) for all, to its vlans,
 * portal and VRF.
 */
class SsidMapLoader : JdbcMapLoader<SsidKey, SsidValue>("sql.pcrf", DbConst.PCRF_DB_DEFAULT) {
    override fun load(key: SsidKey): SsidValue? =
            queryRow("SELECT vlans, portal_name, vrf FROM ssid WHERE name=? AND domain=? AND ap_domain=?",
                    key.ssid, key.domain, key.apDomain ?: "") { SsidValue(it.getString(1), it.getString(2), it.getString(3)) }
}
