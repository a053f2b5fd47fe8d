/*
 * Registers Micrometer cache metrics for every map configured on a running Hazelcast instance,
 * fetching each map by its config id when bindTo is called.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.HazelcastInstance
import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.binder.MeterBinder
import io.micrometer.core.instrument.binder.cache.HazelcastCacheMetrics

class HazelcastMetrics : MeterBinder {
    companion object {
        private val pattern = "[^a-zA-Z0-9_]+".toRegex()

        private fun nameFilter(value: String) : String = value.replace(pattern, "_")
    }

    /**
     * Takes the first live instance at construction; iterator().next() throws
     * NoSuchElementException if none has been started yet.
     */
    private val hazelcast: HazelcastInstance = Hazelcast.getAllHazelcastInstances().iterator().next()

    override fun bindTo(meterRegistry: MeterRegistry) {
        hazelcast.config.mapConfigs.forEach { (id, _) ->
            val cache = hazelcast.getMap<Any, Any>(id)
            HazelcastCacheMetrics.monitor(meterRegistry, cache)
        }
    }

}
