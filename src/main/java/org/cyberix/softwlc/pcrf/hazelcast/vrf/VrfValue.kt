package org.cyberix.softwlc.pcrf.hazelcast.vrf

import java.io.Serializable

/**
 * The CoA port and secret of a VRF.
 */
data class VrfValue(val port: Int, val secret: String) : Serializable
