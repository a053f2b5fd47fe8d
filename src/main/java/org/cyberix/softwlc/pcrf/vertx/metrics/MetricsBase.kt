/*
 * Common base class that privately stores the registry each metric holder receives.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry

open class MetricsBase(private val registry: MeterRegistry) {}
