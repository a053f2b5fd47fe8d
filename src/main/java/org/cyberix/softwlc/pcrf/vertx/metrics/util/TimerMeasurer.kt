package org.cyberix.softwlc.pcrf.vertx.metrics.util

import io.micrometer.core.instrument.Timer
import java.util.concurrent.TimeUnit

/**
 * Measures one span, from its construction to stop(), and records it on the timer.
 */
class TimerMeasurer(private val timer: Timer) {
    private val start = System.nanoTime()

    fun stop() = timer.record(System.nanoTime() - start, TimeUnit.NANOSECONDS)
}
