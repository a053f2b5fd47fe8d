package org.cyberix.softwlc.pcrf.vertx.shaper

import io.vertx.core.CompositeFuture
import io.vertx.core.Future

/**
 * CompositeFuture.all and join for lists of futures of any type.
 */
object GenericCompositeFuture {
    fun all(futures: List<Future<*>>): CompositeFuture = CompositeFuture.all(futures)

    fun join(futures: List<Future<*>>): CompositeFuture = CompositeFuture.join(futures)
}
