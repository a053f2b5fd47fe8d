package org.cyberix.softwlc.pcrf.common.ems

/**
 * One vlan of an SSID with the portal and vrf it is served by.
 */
data class SsidObj(val ssid: String, val domain: String, val vlan: Int, val portal: String?, val vrf: String)
