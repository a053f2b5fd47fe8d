/*
 * Checks the Micrometer meters. The shared PCRF registry must expose JVM, process and system
 * meters tagged application=PCRF. OttMetrics counters must split loggon events into totals and one
 * outcome each. A MacAuthMetrics measurer must record the span between its creation and stop() as
 * one timer sample.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.simple.SimpleMeterRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MetricsTest {

    @Test
    fun registryServesJvmAndSystemMetersTaggedPcrf() {
        val registry = PcrfMeterRegistries.get()
        listOf("jvm.memory.used", "jvm.threads.live", "process.uptime", "system.cpu.count").forEach {
            // registry.get(...).meter() throws when no meter has that name, so each listed name
            // must also be registered.
            assertEquals("PCRF", registry.get(it).meter().id.getTag("application"), it)
        }
    }

    @Test
    fun ottLoggonCountsIntoTotalsAndOneOutcome() {
        val registry = SimpleMeterRegistry()
        val metrics = OttMetrics(registry)
        metrics.loggonReceived()
        // Passing false must count as a rejection: the rejected counter goes to 1 and the accepted
        // one stays at 0.
        metrics.loggonProcessed(false)
        metrics.loggonError()
        // Meters are named "OttMetrics.<name>", and the tag key repeats the name.
        fun count(name: String, tag: String, value: String) = registry.get("OttMetrics.$name").tag(tag, value).counter().count()
        assertEquals(1.0, count("received", "received", "total"))
        assertEquals(1.0, count("received", "received", "loggon"))
        assertEquals(0.0, count("processed", "processed", "loggon.accepted"))
        assertEquals(1.0, count("processed", "processed", "loggon.rejected"))
        assertEquals(1.0, count("processed", "processed", "total"))
        assertEquals(1.0, count("error", "error", "total"))
    }

    @Test
    fun timerMeasurerRecordsTheMeasuredSpan() {
        val registry = SimpleMeterRegistry()
        val measurer = MacAuthMetrics(registry).findMac()
        // Sleeping at least 20 ms makes 20 a safe lower bound for the recorded time. No upper
        // bound is asserted, because a sleep can overrun.
        Thread.sleep(20)
        measurer.stop()
        val timer = registry.get("MacAuth.find").tag("findable", "mac").timer()
        assertEquals(1, timer.count())
        assertTrue(timer.totalTime(java.util.concurrent.TimeUnit.MILLISECONDS) >= 20)
    }
}
