/*
 * Builds the Prometheus meter registry once, on first use of the object, and tags both it and the
 * Hazelcast MapLoaderMetrics registry with application=PCRF. It then adds both to Micrometer's
 * global composite and binds JVM class loader, memory, thread, GC, processor, file descriptor and
 * uptime metrics to the Prometheus one. get() returns only the Prometheus registry.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Metrics
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics
import io.micrometer.core.instrument.binder.system.ProcessorMetrics
import io.micrometer.core.instrument.binder.system.UptimeMetrics
import io.micrometer.prometheus.PrometheusConfig
import io.micrometer.prometheus.PrometheusMeterRegistry
import org.cyberix.softwlc.hazelcast.metrics.MapLoaderMetrics

object PcrfMeterRegistries {

    private val pcrfMeterRegistry = PrometheusMeterRegistry(PrometheusConfig.DEFAULT)
    private val hazelcastMeterRegistry = MapLoaderMetrics.METRIC_REGISTRY

    init {
        // Common tags are configured before any meter is bound below, so the JVM and system meters
        // also carry application=PCRF.
        initRegistries()
        ClassLoaderMetrics().bindTo(pcrfMeterRegistry)
        JvmMemoryMetrics().bindTo(pcrfMeterRegistry)
        JvmThreadMetrics().bindTo(pcrfMeterRegistry)
        JvmGcMetrics().bindTo(pcrfMeterRegistry)
        ProcessorMetrics().bindTo(pcrfMeterRegistry)
        FileDescriptorMetrics().bindTo(pcrfMeterRegistry)
        UptimeMetrics().bindTo(pcrfMeterRegistry)
    }

    private fun initRegistries() {
        pcrfMeterRegistry.config().commonTags("application", "PCRF")
        hazelcastMeterRegistry.config().commonTags("application", "PCRF")
        // Meters created through the static Metrics API reach both registries through the global
        // composite.
        Metrics.addRegistry(pcrfMeterRegistry)
        Metrics.addRegistry(hazelcastMeterRegistry)
    }

    fun get(): MeterRegistry {
        return pcrfMeterRegistry
    }
}
