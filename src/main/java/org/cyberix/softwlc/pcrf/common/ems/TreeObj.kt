package org.cyberix.softwlc.pcrf.common.ems

/**
 * An object of the EMS tree: its id, type (ESR, WEP, NODE, ...), name and tunnel address.
 */
data class TreeObj(val id: Long?, val type: String, val name: String, val ip: String)
