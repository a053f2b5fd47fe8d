/*
 * Counts OTT messages received, processed and failed, with each of the received, processed and
 * error names tagged to separate the total from the loggon breakdown. The loggon methods bump both
 * their own counter and the matching total, while received() and error() touch only the total.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.Counter
import io.micrometer.core.instrument.MeterRegistry

class OttMetrics(registry: MeterRegistry) : MetricsBase(registry) {

    private val prefix = "OttMetrics."
    private val received: Counter = registry.counter(prefix + "received", "received", "total")
    private val processed: Counter = registry.counter(prefix + "processed", "processed", "total")
    private val error: Counter = registry.counter(prefix + "error", "error", "total")
    private val loggonReceived: Counter = registry.counter(prefix + "received", "received", "loggon")
    private val loggonAccepted: Counter = registry.counter(prefix + "processed", "processed", "loggon.accepted")
    private val loggonRejected: Counter = registry.counter(prefix + "processed", "processed", "loggon.rejected")
    private val loggonError: Counter = registry.counter(prefix + "error", "error", "loggon")

    fun received() {
        received.increment()
    }

    fun error() {
        error.increment()
    }

    fun loggonReceived() {
        received.increment()
        loggonReceived.increment()
    }

    /**
     * Example: accept=false adds one to loggon.rejected and one to the processed total; no other
     * method here ever increments the processed total.
     */
    fun loggonProcessed(accept: Boolean) {
        if (accept) {
            loggonAccepted.increment()
        } else {
            loggonRejected.increment()
        }
        processed.increment()
    }

    fun loggonError() {
        loggonError.increment()
        error.increment()
    }

}
