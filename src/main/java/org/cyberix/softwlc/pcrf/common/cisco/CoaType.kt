package org.cyberix.softwlc.pcrf.common.cisco

/**
 * PERSONAL goes to the one NAS of the request, ESR to every loaded ESR, BRAS to those flagged as BRAS.
 */
enum class CoaType {
    PERSONAL,
    ESR,
    BRAS
}
