/*
 * Creates three Micrometer timers under the CheckUserLimitation. prefix and returns the same Timer
 * instances on every call, so callers record the user, group and session-count sim-use lookups
 * directly into them.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

class CheckUserLimitationMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val prefix = "CheckUserLimitation."
    private val simUseMysqlUser: Timer = registry.timer(prefix + "sim.use.user")
    private val simUseMysqlGroup: Timer = registry.timer(prefix + "sim.use.group")
    private val simUseSessionCount: Timer = registry.timer(prefix + "sim.use.session.count")

    fun simUseMysqlUser(): Timer = simUseMysqlUser

    fun simUseMysqlGroup(): Timer = simUseMysqlGroup

    fun simUseMysqlSessionCount(): Timer = simUseSessionCount
}
