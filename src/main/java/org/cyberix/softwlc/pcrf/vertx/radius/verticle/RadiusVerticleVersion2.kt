package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.rxjava.core.AbstractVerticle

/**
 * Base of the event-bus verticles.
 */
open class RadiusVerticleVersion2 : AbstractVerticle()
