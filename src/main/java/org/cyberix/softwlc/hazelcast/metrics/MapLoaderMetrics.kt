package org.cyberix.softwlc.hazelcast.metrics

import io.micrometer.prometheus.PrometheusConfig
import io.micrometer.prometheus.PrometheusMeterRegistry

object MapLoaderMetrics {
    /**
     * The registry of the Hazelcast-side meters.
     */
    val METRIC_REGISTRY = PrometheusMeterRegistry(PrometheusConfig.DEFAULT)
}
