package org.cyberix.softwlc.hazelcast.mysql

import java.io.Serializable

/**
 * A NAS of the radius database: its CoA secret, and whether its VRF's port and secret apply.
 */
data class NasValue(val secret: String, val isUseVrf: Boolean) : Serializable
