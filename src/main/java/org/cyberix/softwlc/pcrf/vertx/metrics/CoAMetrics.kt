/*
 * Counts CoA activity on a Micrometer registry. Four fixed counters share the name CoA.command and
 * are told apart by their command tag. typeAccepted and typeError instead look up a CoA.type
 * counter by sub-command and result on each call.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.Counter
import io.micrometer.core.instrument.MeterRegistry
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd

class CoAMetrics(private val registry: MeterRegistry) : MetricsBase(registry) {
    private val prefix = "CoA."
    private val received: Counter = registry.counter(prefix + "command", "command", "received")
    private val accepted: Counter = registry.counter(prefix + "command", "command", "accepted")
    private val unsupported: Counter = registry.counter(prefix + "command", "command", "unsupported")
    private val error: Counter = registry.counter(prefix + "command", "command", "error")

    fun commandReceived() = received.increment()

    fun commandAccepted() = accepted.increment()

    fun commandUnsupported() = unsupported.increment()

    fun commandError() = error.increment()

    /**
     * registry.counter returns the already registered meter for the same name and tags, so
     * repeated calls keep incrementing one counter per CoaCmd and result.
     */
    fun typeAccepted(cmd: CoaCmd) = registry.counter(prefix + "type", "type", cmd.name, "result", "accepted").increment()

    fun typeError(cmd: CoaCmd) = registry.counter(prefix + "type", "type", cmd.name, "result", "error").increment()
}
