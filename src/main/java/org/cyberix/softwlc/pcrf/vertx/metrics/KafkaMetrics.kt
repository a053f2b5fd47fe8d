/*
 * Counts Kafka producer outcomes and circuit-breaker state changes, with each method incrementing
 * exactly one counter. Producer results share the name Kafka.Producer.result and differ by the
 * type tag (success, failed, fallback, fallbackOpen, fallbackTimeout), while breaker switches
 * share Kafka.CircuitBreaker.switch and differ by the state tag.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.Counter
import io.micrometer.core.instrument.MeterRegistry

class KafkaMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val producerPrefix = "Kafka.Producer.result"
    private val breakerPrefix = "Kafka.CircuitBreaker.switch"

    /**
     * registry.counter returns the existing meter for the same name and tags, so a second
     * KafkaMetrics on one registry reuses these counters rather than duplicating them.
     */
    private val sendFailed: Counter = registry.counter(producerPrefix, "type", "failed")
    private val sendSuccess: Counter = registry.counter(producerPrefix, "type", "success")
    private val fallbackOpen: Counter = registry.counter(producerPrefix, "type", "fallbackOpen")
    private val fallbackTimeout: Counter = registry.counter(producerPrefix, "type", "fallbackTimeout")
    private val fallback: Counter = registry.counter(producerPrefix, "type", "fallback")
    private val open: Counter = registry.counter(breakerPrefix, "state", "open")
    private val halfOpen: Counter = registry.counter(breakerPrefix, "state", "halfOpen")
    private val closed: Counter = registry.counter(breakerPrefix, "state", "closed")

    fun success() = sendSuccess.increment()

    fun fail() = sendFailed.increment()

    fun fallback() = fallback.increment()

    fun fallbackOpen() = fallbackOpen.increment()

    fun fallbackTimeout() = fallbackTimeout.increment()

    fun open() = open.increment()

    fun halfOpen() = halfOpen.increment()

    fun closed() = closed.increment()

}
