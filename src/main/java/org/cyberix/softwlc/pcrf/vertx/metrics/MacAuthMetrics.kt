/*
 * Holds the Micrometer timers for MAC authentication steps and hands out a new TimerMeasurer
 * around one of them on each call. Timers that share a metric name are told apart by a tag:
 * MacAuth.check carries checkable=common, group or user, MacAuth.append carries appendable=group
 * or user, and MacAuth.request carries request=sim.use or auth.session.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer
import org.cyberix.softwlc.pcrf.vertx.metrics.util.TimerMeasurer

class MacAuthMetrics(registry: MeterRegistry) : MetricsBase(registry) {

    private val prefix = "MacAuth."
    private val retrieveSubnet: Timer = registry.timer(prefix + "retrieve", "retrievable", "subnet")
    private val findMac: Timer = registry.timer(prefix + "find", "findable", "mac")
    /**
     * sim.use is filed under the MacAuth.request name rather than a name of its own, beside
     * auth.session below.
     */
    private val simUse: Timer = registry.timer(prefix + "request", "request", "sim.use")
    private val checkCommon: Timer = registry.timer(prefix + "check", "checkable", "common")
    private val checkGroup: Timer = registry.timer(prefix + "check", "checkable", "group")
    private val checkUser: Timer = registry.timer(prefix + "check", "checkable", "user")

    private val appendGroup: Timer = registry.timer(prefix + "append", "appendable", "group")
    private val appendUser: Timer = registry.timer(prefix + "append", "appendable", "user")
    private val authSessionRequest: Timer = registry.timer(prefix + "request", "request", "auth.session")

    /**
     * Each call wraps the same shared Timer in a new TimerMeasurer object.
     */
    fun retrieveSubnet(): TimerMeasurer = TimerMeasurer(retrieveSubnet)

    fun findMac(): TimerMeasurer = TimerMeasurer(findMac)

    fun simUse(): TimerMeasurer = TimerMeasurer(simUse)

    fun checkCommon(): TimerMeasurer = TimerMeasurer(checkCommon)

    fun checkGroup(): TimerMeasurer = TimerMeasurer(checkGroup)

    fun checkUser(): TimerMeasurer = TimerMeasurer(checkUser)

    fun appendGroup(): TimerMeasurer = TimerMeasurer(appendGroup)

    fun appendUser(): TimerMeasurer = TimerMeasurer(appendUser)

    fun authSessionRequest(): TimerMeasurer = TimerMeasurer(authSessionRequest)

}
