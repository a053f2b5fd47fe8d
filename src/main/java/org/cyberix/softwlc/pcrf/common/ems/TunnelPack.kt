/*
 * Holds an IP string with its list of EsrObj entries.
 */
package org.cyberix.softwlc.pcrf.common.ems

data class TunnelPack(val ip: String, val esrs: List<EsrObj>)
