package org.cyberix.softwlc.pcrf.hazelcast.wireless

import java.io.Serializable

/**
 * vlans is a comma list of vlan numbers.
 */
data class SsidValue(val vlans: String?, val portalName: String?, val vrf: String?) : Serializable
