package org.cyberix.softwlc.pcrf.vertx.radius.coa

/**
 * getCoaLog filters on queued_date: from queued_start inclusive to queued_finish exclusive.
 */
enum class CoaFilter {
    queued_start,
    queued_finish
}
