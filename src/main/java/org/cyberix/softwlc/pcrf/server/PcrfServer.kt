/*
 * main only constructs PcrfServer, and the constructor does the whole startup. The configuration
 * loads first, then clustered Vert.x starts with Hazelcast. A chained Single then checks the
 * databases, loads the root domain, binds Hazelcast metrics and deploys two verticles. Each step
 * runs only after the previous one succeeds. Both verticles share one DeploymentOptions that
 * carries the main configuration. Any failure in the chain closes Vert.x and exits with status 1.
 */
package org.cyberix.softwlc.pcrf.server

import io.vertx.core.DeploymentOptions
import io.vertx.core.VertxOptions
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.Vertx
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager
import org.cyberix.softwlc.pcrf.vertx.metrics.HazelcastMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.BrasCoaExecutorVerticle
import org.cyberix.softwlc.pcrf.vertx.shaper.ShaperCommandVerticle
import org.cyberix.softwlc.pcrf.vertx.shaper.ShaperCommon
import java.io.File
import kotlin.system.exitProcess

fun main() {
    PcrfServer()
}

/**
 * Starts clustered Vert.x with the Hazelcast cluster of cluster.xml, checks the databases, and
 * deploys the verticles with the main configuration.
 */
class PcrfServer {
    private val logger = LoggerFactory.getLogger(PcrfServer::class.java)
    /**
     * Property initializers run before init, so an unreadable config file or a missing pcrf.json
     * resource throws before clustering starts.
     */
    private val config = loadConfig()
    /**
     * This is set only inside the clustered-Vert.x callback. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var vertx: Vertx

    init {
        Vertx.rxClusteredVertx(VertxOptions().setClusterManager(HazelcastClusterManager())).subscribe({ vertx ->
            this.vertx = vertx
            val options = DeploymentOptions().setConfig(config)
            CheckerDb(vertx, config).checkConnections()
                    .flatMap { ServerUtils.loadRoot(vertx, config) }
                    .flatMap { root ->
                        logger.info("Root domain: $root")
                        // Metrics are bound only after the root domain has loaded, and before the
                        // first deployment.
                        HazelcastMetrics().bindTo(PcrfMeterRegistries.get())
                        vertx.rxDeployVerticle(BrasCoaExecutorVerticle(), options)
                    }
                    .flatMap { vertx.rxDeployVerticle(ShaperCommandVerticle(ShaperCommon(vertx, config)), options) }
                    .subscribe({ logger.info("PCRF server started") }, {
                        logger.error("PCRF server start failed, stopping", it)
                        // Vert.x is closed first so that it leaves the cluster before the process
                        // exits.
                        vertx.close { exitProcess(1) }
                    })
        }, {
            logger.error("Can't start clustered Vert.x", it)
            // No Vert.x instance exists on this path, so the process exits directly.
            exitProcess(1)
        })
    }

    companion object {
        /**
         * The main configuration: the file the system property pcrf.config names, else the shipped pcrf.json.
         */
        fun loadConfig(): JsonObject = JsonObject(System.getProperty("pcrf.config")?.let { File(it).readText() }
                ?: PcrfServer::class.java.getResource("/pcrf.json")!!.readText())
    }
}
