package org.cyberix.softwlc.pcrf.common.ems

/**
 * An ESR of the EMS tree: its id, name and address, whether it serves as a BRAS, and its domain.
 */
data class EsrObj(val id: Long, val name: String, val ip: String) {
    var isBras: Boolean = false
    var domain: String? = null
}
