/*
 * Registers two Micrometer timers under the MySqlTariffStorageVersion2. prefix, one for tariff
 * connections and one for tariff selects, and returns the same Timer instances so callers record
 * into them directly.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

class MySqlTariffStorageMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val prefix = "MySqlTariffStorageVersion2."
    private val tariffMysqlConnection: Timer = registry.timer(prefix + "tariff.connection")
    private val tariffMysqlSelect: Timer = registry.timer(prefix + "tariff.select")

    fun tariffMysqlConnection(): Timer = tariffMysqlConnection

    fun tariffMysqlSelect(): Timer = tariffMysqlSelect
}
